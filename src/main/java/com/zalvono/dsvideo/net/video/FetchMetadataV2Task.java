/*
 * Lists the distinct values of one video category, such as years or genres, from version 2 of the
 * VideoStation Metadata API and returns them in the MetadataVo shape. The constructor stores the
 * type, category, library and filter. doNetworkAction turns these into request parameters and
 * calls addVersion2FilterParams to add the filters of the other categories. It then sends the
 * request and converts the returned name list. The TVSHOW type is rewritten in the field during
 * the call, so the fields can change after construction.
 */
package com.zalvono.dsvideo.net.video;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.dsvideo.vos.video.MetadataV2Vo;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchMetadataV2Task extends NetworkTask<Void, Void, MetadataVo> {
    private static final String API_NAME = "SYNO.VideoStation.Metadata";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "list";

    /**
     * The category whose values are listed; it also sets the sort order, and it is the one
     * category left out of the filter parameters.
     */
    private Common.VideoCategory mVideoCategory;
    private Common.VideoType mVideoType;
    private String mLibraryId;
    private FilterData mFilterData;

    public FetchMetadataV2Task(Common.VideoType videoType, Common.VideoCategory category, String libraryId, FilterData filterData) {
        mVideoType = videoType;
        mVideoCategory = category;
        mLibraryId = libraryId;
        mFilterData = filterData;
    }

    @Override
    protected MetadataVo doNetworkAction() throws IOException {
        // Locale.ENGLISH keeps the lowercase mapping the same whatever the device locale, so TITLE
        // always becomes "title". CHANNELNAME lowercases to "channelname" and is rewritten to
        // "channel_name", the same key the filter parameters use.
        String categoryString = mVideoCategory.toString().toLowerCase(Locale.ENGLISH);
        if (categoryString.equals("channelname")) {
            categoryString = "channel_name";
        }
        // Years come newest first and every other category ascending; category and sort_by get the
        // same string, so the list is sorted by its own values.
        String sortDirection = mVideoCategory == Common.VideoCategory.YEAR ? "desc" : "asc";

        // Add "_EPISODE" suffix for processing grouped TV show
        if (mVideoType == Common.VideoType.TVSHOW) {
            // The new type is written back to the field, so a later call on this task already sees
            // TVSHOW_EPISODE.
            mVideoType = Common.VideoType.TVSHOW_EPISODE;
        }

        List<BasicKeyValuePair> params = new ArrayList<>();
        // With no library the parameter is left out; otherwise the id is wrapped as a one-element
        // array, so "7" is sent as "[7]".
        if (mLibraryId != null)
            params.add(new BasicKeyValuePair("library_id", "[" + mLibraryId + "]"));
        params.add(new BasicKeyValuePair("type", mVideoType.toString()));
        params.add(new BasicKeyValuePair("category", categoryString));
        params.add(new BasicKeyValuePair("sort_by", categoryString));
        params.add(new BasicKeyValuePair("sort_direction", sortDirection));
        addVersion2FilterParams(params);

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            MetadataV2Vo metadataV2Vo = new Gson().fromJson(jr, MetadataV2Vo.class);
            MetadataVo vo = new MetadataVo();
            MetadataV2Vo.MetadataV2 metadataV2 = metadataV2Vo.getMetadata();
            MetadataVo.Metadata metadata = vo.getMetadata();
            // Each returned name becomes an IdNamePair with id "-1", because the version 2 reply
            // carries names only. A missing metadata block or list leaves the result empty instead
            // of failing.
            if (metadataV2 != null) {
                if (metadataV2.getMetadatas() != null) {
                    for (String metadataItem : metadataV2.getMetadatas()) {
                        IdNamePair idNamePair = new IdNamePair("-1", metadataItem);
                        metadata.getMetadatas().add(idNamePair);
                    }
                }
            }
            return vo;
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the response stream
            // under it; if doRequest throws, jr is still null and nothing is closed here.
            if (jr != null) {
                jr.close();
            }
        }
    }

    /**
     * Adds one filter per category except the one being listed, so a list of genres is narrowed by
     * the chosen actors, years and so on but not by genres already chosen. Each value comes from
     * FilterData.getValueJsonArray for that category. Rating is added only when
     * Utils.isSupportEditRating() returns true, and the keyword only when it is neither null nor
     * empty.
     */
    private void addVersion2FilterParams(List<BasicKeyValuePair> params) {
        if (mVideoCategory != Common.VideoCategory.ACTOR) {
            params.add(new BasicKeyValuePair("actor", mFilterData.getValueJsonArray(Common.VideoCategory.ACTOR)));
        }
        if (mVideoCategory != Common.VideoCategory.DIRECTOR) {
            params.add(new BasicKeyValuePair("director", mFilterData.getValueJsonArray(Common.VideoCategory.DIRECTOR)));
        }
        if (mVideoCategory != Common.VideoCategory.WRITER) {
            params.add(new BasicKeyValuePair("writer", mFilterData.getValueJsonArray(Common.VideoCategory.WRITER)));
        }
        if (mVideoCategory != Common.VideoCategory.GENRE) {
            params.add(new BasicKeyValuePair("genre", mFilterData.getValueJsonArray(Common.VideoCategory.GENRE)));
        }
        if (mVideoCategory != Common.VideoCategory.YEAR) {
            params.add(new BasicKeyValuePair("year", mFilterData.getValueJsonArray(Common.VideoCategory.YEAR)));
        }
        if (mVideoCategory != Common.VideoCategory.DATE) {
            params.add(new BasicKeyValuePair("date", mFilterData.getValueJsonArray(Common.VideoCategory.DATE)));
        }
        if (mVideoCategory != Common.VideoCategory.CHANNELNAME) {
            params.add(new BasicKeyValuePair("channel_name", mFilterData.getValueJsonArray(Common.VideoCategory.CHANNELNAME)));
        }
        if (mVideoCategory != Common.VideoCategory.TITLE) {
            params.add(new BasicKeyValuePair("title", mFilterData.getValueJsonArray(Common.VideoCategory.TITLE)));
        }
        if (mVideoCategory != Common.VideoCategory.RESOLUTION) {
            params.add(new BasicKeyValuePair("resolution", mFilterData.getValueJsonArray(Common.VideoCategory.RESOLUTION)));
        }
        if (mVideoCategory != Common.VideoCategory.WATCH_STATUS) {
            params.add(new BasicKeyValuePair("watchedstatus", mFilterData.getValueJsonArray(Common.VideoCategory.WATCH_STATUS)));
        }
        if (mVideoCategory != Common.VideoCategory.FILE_COUNT) {
            params.add(new BasicKeyValuePair("filecount", mFilterData.getValueJsonArray(Common.VideoCategory.FILE_COUNT)));
        }
        if (mVideoCategory != Common.VideoCategory.CONTAINER) {
            params.add(new BasicKeyValuePair("container", mFilterData.getValueJsonArray(Common.VideoCategory.CONTAINER)));
        }
        if (mVideoCategory != Common.VideoCategory.DUATION) {
            params.add(new BasicKeyValuePair("duration", mFilterData.getValueJsonArray(Common.VideoCategory.DUATION)));
        }
        if (mVideoCategory != Common.VideoCategory.CERTIFICATE) {
            params.add(new BasicKeyValuePair("certificate", mFilterData.getValueJsonArray(Common.VideoCategory.CERTIFICATE)));
        }
        if (Utils.isSupportEditRating() && mVideoCategory != Common.VideoCategory.RATING) {
            params.add(new BasicKeyValuePair("rating", mFilterData.getValueJsonArray(Common.VideoCategory.RATING)));
        }
        if (!TextUtils.isEmpty(mFilterData.getKeyword())) {
            params.add(new BasicKeyValuePair("keyword", mFilterData.getKeyword()));
        }
    }
}
