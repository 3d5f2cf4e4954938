/*
 * Lists one page of videos of a given type through the per-type API at a fixed version 2, with no
 * version probe. The three recent categories use fixed descending sorts. Any other category takes
 * its sort field and direction from the app's saved preferences. Library, version 2 filter, paging
 * and watched/artwork extras follow, then one "list" request is sent. The reply is converted into
 * VideoItems, and a failure reply is thrown as WebApiException.
 */
package com.zalvono.dsvideo.net.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common.VideoCategory;
import com.zalvono.dsvideo.Common.VideoType;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchVideoListV2Task extends NetworkTask<Void, Void, VideoItems> {
    private final static String API_METHOD      = "list";
    private final VideoType     mVideoType;
    private final VideoCategory mCategory;
    private final String        mLibraryId;
    private final FilterData    mFilterData;
    private final int           mOffset;
    private final int           mLimit;

    /**
     * libraryId and filterData may be null, and each is then left out. offset and limit are sent
     * unchanged.
     */
    public FetchVideoListV2Task(VideoType videoType, VideoCategory category, String libraryId, FilterData filterData, int offset, int limit) {
        mVideoType = videoType;
        mCategory = category;
        mLibraryId = libraryId;
        mFilterData = filterData;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        WebAPIRequest webAPIRequest = null;
        /*
         * Prepare the params
         */
        List<BasicKeyValuePair> nameValues = new ArrayList<BasicKeyValuePair>();

        /*
         * Sort parameters
         */
        if (mCategory == VideoCategory.RECENTLY_RELEASE) {
            // Each recent category maps to its own sort key, date, added or watched, always
            // descending. Unlike the version 1 task, no recently_* flags are sent, and video type
            // never changes the sort.
            nameValues.add(new BasicKeyValuePair("sort_by", "date"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else if (mCategory == VideoCategory.RECENTLY_ADDED) {
            nameValues.add(new BasicKeyValuePair("sort_by", "added"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else if (mCategory == VideoCategory.RECENTLY_WATCHED) {
            nameValues.add(new BasicKeyValuePair("sort_by", "watched"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else {
            // Other categories read "sort_type" and "sort_order" from the app's private
            // "Preference" store, defaulting to title and asc when a key is absent. The stored
            // strings are sent without checking.
            SharedPreferences preference = App.getContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
            String sort_by = preference.getString("sort_type", "title");
            String sort_direction = preference.getString("sort_order", "asc");
            nameValues.add(new BasicKeyValuePair("sort_by", sort_by));
            nameValues.add(new BasicKeyValuePair("sort_direction", sort_direction));
        }

        /*
         * Library parameters
         */
        if (mLibraryId != null) {
            // With a null library id no library_id parameter is sent.
            nameValues.add(new BasicKeyValuePair("library_id", mLibraryId));
        }

        /*
         * Filter parameters
         */
        if (mFilterData != null) {
            // Filters use the version 2 parameter form to match the version 2 request.
            nameValues.addAll(mFilterData.createVersion2FilterParams());
        }

        /*
         * Fixed parameters
         */
        nameValues.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        // With offset 0 and limit 50, the first 50 items of the sorted list are requested.
        nameValues.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));

        String [] additionals = { "watched_ratio", "backdrop_mtime", "poster_mtime"};
        // Gson turns the array into ["watched_ratio","backdrop_mtime","poster_mtime"], the JSON
        // array form that version 2 requests use for additional.
        nameValues.add(new BasicKeyValuePair("additional", new Gson().toJson(additionals)));

        /*
         * Create the WebAPIRequest
         */
        String apiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
        webAPIRequest = new WebAPIRequest();
        // The version is fixed at 2 here, so the reply is always read as a VideoListV2Vo below.
        webAPIRequest.setApiName(apiName).setApiMethod(API_METHOD).setApiVersion(2);
        webAPIRequest.putParams(nameValues);

        // reader stays null if doRequest throws, so only an opened reader is closed.
        JsonReader reader = null;
        try {
            /*
             * Fetch the JSON result
             */
            InputStream resultStream = webAPIRequest.doRequest(apiName);
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            VideoListV2Vo vo = gson.fromJson(reader, VideoListV2Vo.class);
            // A failure reply stops the task with the server's error code.
            if (!vo.getSuccess()) {
                throw new WebApiException(vo.getError().getCode());
            }

            return VideoItems.createFromVideoListV2Vo(vo);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
