/*
 * Creates a collection through the create_smart method, version 2, of
 * SYNO.VideoStation.Collection. The request sends a title, optional sharing dates and, when a
 * FilterData is supplied, a JSON filter. The nested FilterInfo class defines the shape of that
 * JSON: its constructor copies one library id, a video type and each filter category out of
 * FilterData, and Gson then writes every field under its own name. The JSON reply is bound to an
 * IdVo and returned.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.IdVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CreateSmartCollectionTask extends NetworkTask<Void, Void, IdVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "create_smart";

    /**
     * The library id and video type are sent only inside filter_info, so they have no effect when
     * mFilterData is null.
     */
    private final String mLibraryId;
    private final String mVideoType;
    private final String mCollectionTitle;
    private final boolean mEnableSharing;
    private final String mDateAvailable;
    private final String mDateExpired;

    private final FilterData mFilterData;

    public CreateSmartCollectionTask(String libraryId, String videoType, String collectionTitle,
                                     boolean enableSharing, String dateAvailable, String dateExpired,
                                     FilterData filterData) {
        mLibraryId = libraryId;
        mVideoType = videoType;
        mCollectionTitle = collectionTitle;
        mEnableSharing = enableSharing;
        mDateAvailable = dateAvailable;
        mDateExpired = dateExpired;
        mFilterData = filterData;
    }

    @Override
    public IdVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicKeyValuePair("title", mCollectionTitle));
        pairs.add(new BasicKeyValuePair("enable_sharing", String.valueOf(mEnableSharing)));
        // As in the version 2 create call, the dates are sent only while sharing is on.
        if (mEnableSharing) {
            pairs.add(new BasicKeyValuePair("date_available", mDateAvailable));
            pairs.add(new BasicKeyValuePair("date_expired", mDateExpired));
        }
        // With a null FilterData, no filter_info key is sent at all.
        if (mFilterData != null) {
            // The comparison ignores case, so "tvshow" and "TVShow" both become "tvshow_episode",
            // while "movie" passes through unchanged. mVideoType is dereferenced only on this
            // path, that is, when a filter is present.
            String videoType = mVideoType.equalsIgnoreCase("tvshow") ? "tvshow_episode" : mVideoType;
            FilterInfo filterInfo = new FilterInfo(mLibraryId, videoType, mFilterData);
            // The whole filter travels as one JSON string parameter. Default Gson omits null
            // fields, so any category for which getValues returned null is absent from the string
            // rather than sent as null.
            pairs.add(new BasicKeyValuePair("filter_info", new Gson().toJson(filterInfo)));
        }


        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        InputStream responseInput = null;
        JsonReader reader = null;
        IdVo responseVo;
        try {
            responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            // The reply is bound to IdVo by field name.
            responseVo = new Gson().fromJson(reader, IdVo.class);
        } finally {
            if (reader != null) {
                // Closing the reader also closes the response stream. It stays null if doRequest
                // threw.
                reader.close();
            }
        }
        return responseVo;
    }

    /**
     * The field names are the JSON keys exactly as written, because default Gson uses them
     * verbatim. Renaming a field changes what the server receives. Categories are typed as
     * List<Object>, so whatever values FilterData returns are serialized as they are.
     */
    private class FilterInfo {
        List<String> library_id;
        String type;
        String keyword;
        List<Object> actor;
        List<Object> director;
        List<Object> writer;
        List<Object> genre;
        List<Object> year;
        List<Object> channel_name;
        List<Object> title;
        List<Object> date;
        List<Object> resolution;
        List<Object> watchedstatus;
        List<Object> filecount;
        List<Object> container;
        List<Object> duration;

        /**
         * A single library id becomes a one-element list, so "3" is serialized as
         * "library_id":["3"].
         */
        public FilterInfo(String libraryId, String videoType, FilterData filterData) {
            library_id = new ArrayList<>();
            library_id.add(libraryId);
            type = videoType;
            keyword = filterData.getKeyword();

            // Each key is filled from one Common.VideoCategory constant, and the names do not
            // always match. For example, channel_name comes from CHANNELNAME, watchedstatus from
            // WATCH_STATUS, filecount from FILE_COUNT and duration from DUATION.
            actor = filterData.getValues(Common.VideoCategory.ACTOR);
            director = filterData.getValues(Common.VideoCategory.DIRECTOR);
            writer = filterData.getValues(Common.VideoCategory.WRITER);
            genre = filterData.getValues(Common.VideoCategory.GENRE);
            year = filterData.getValues(Common.VideoCategory.YEAR);
            channel_name = filterData.getValues(Common.VideoCategory.CHANNELNAME);
            title = filterData.getValues(Common.VideoCategory.TITLE);
            date = filterData.getValues(Common.VideoCategory.DATE);
            resolution = filterData.getValues(Common.VideoCategory.RESOLUTION);
            watchedstatus = filterData.getValues(Common.VideoCategory.WATCH_STATUS);
            filecount = filterData.getValues(Common.VideoCategory.FILE_COUNT);
            container = filterData.getValues(Common.VideoCategory.CONTAINER);
            duration = filterData.getValues(Common.VideoCategory.DUATION);
        }
    }
}
