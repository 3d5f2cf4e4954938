/*
 * Lists one page of videos of a given type through the older per-type API, always at version 1 and
 * with no version probe. The constructor stores the type, category, optional library id, optional
 * filter and the page window. doNetworkAction adds sort, library, filter and paging parameters in
 * that order, then sends one "list" request. It converts the reply into VideoItems and throws
 * WebApiException when the reply reports failure.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common.VideoCategory;
import com.zalvono.dsvideo.Common.VideoType;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchVideoListV1Task extends NetworkTask<Void, Void, VideoItems> {
    private final static String API_METHOD      = "list";

    private final VideoType     mVideoType;
    private final VideoCategory mCategory;
    private final String        mLibraryId;
    private final FilterData    mFilterData;
    private final int           mOffset;
    private final int           mLimit;

    /**
     * libraryId and filterData may be null, and each is then left out of the request. offset and
     * limit are sent as given, with no range check.
     */
    public FetchVideoListV1Task(VideoType videoType, VideoCategory category, String libraryId, FilterData filterData, int offset, int limit) {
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
            // Category is checked before video type. A TV recording in the recently watched
            // category therefore sorts by last_watched, and only a TV recording in some other
            // category sorts by record_date.
            nameValues.add(new BasicKeyValuePair("sort_by", "year"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else if (mCategory == VideoCategory.RECENTLY_ADDED) {
            // Recently added is selected by the recently_added flag set to -1 and then sorted by
            // title ascending. The other two recent categories sort descending.
            nameValues.add(new BasicKeyValuePair("recently_added", "-1"));
            nameValues.add(new BasicKeyValuePair("sort_by", "title"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "asc"));
        } else if (mCategory == VideoCategory.RECENTLY_WATCHED) {
            // Recently watched both filters with recently_watched=1 and orders the newest-watched
            // first.
            nameValues.add(new BasicKeyValuePair("recently_watched", "1"));
            nameValues.add(new BasicKeyValuePair("sort_by", "last_watched"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else if (mVideoType == VideoType.TV_RECORD) {
            nameValues.add(new BasicKeyValuePair("sort_by", "record_date"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "desc"));
        } else {
            nameValues.add(new BasicKeyValuePair("sort_by", "title"));
            nameValues.add(new BasicKeyValuePair("sort_direction", "asc"));
        }

        /*
         * Library parameters
         */
        if (mLibraryId != null) {
            // Without a library id the request carries no library_id at all, and the choice of
            // library is left to the server.
            nameValues.add(new BasicKeyValuePair("library_id", mLibraryId));
        }

        /*
         * Filter parameters
         */
        if (mFilterData != null) {
            // Filters use the version 1 parameter form to match the version 1 request sent below.
            nameValues.addAll(mFilterData.createVersion1FilterParams());
        }

        /*
         * Fixed parameters
         */
        nameValues.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        // offset and limit select the page; offset 50 with limit 25 asks for 25 items starting at
        // position 50.
        nameValues.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));

        /*
         * Create the WebAPIRequest
         */
        String apiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
        webAPIRequest = new WebAPIRequest();
        // The API name comes from the video type, while the version is fixed at 1 whatever the
        // server supports.
        webAPIRequest.setApiName(apiName).setApiMethod(API_METHOD).setApiVersion(1);
        webAPIRequest.putParams(nameValues);

        // reader stays null if doRequest throws, so the finally block only closes a reader that
        // was opened.
        JsonReader reader = null;
        try {
            /*
             * Fetch the JSON result
             */
            InputStream resultStream = webAPIRequest.doRequest(apiName);
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            VideoListV1Vo vo = gson.fromJson(reader, VideoListV1Vo.class);
            // A failure reply stops the task with the server's error code instead of returning an
            // empty page.
            if (!vo.getSuccess()) {
                throw new WebApiException(vo.getError().getCode());
            }

            return VideoItems.createFromVideoListV1Vo(vo);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
