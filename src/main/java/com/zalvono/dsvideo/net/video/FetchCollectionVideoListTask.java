/*
 * Loads one page of the videos in a collection and converts them into VideoItems. It uses version
 * 2 of the collection API when the server supports it and falls back to version 1 otherwise,
 * including when the version lookup itself fails. Version 1 uses a fixed title-ascending sort;
 * version 2 reads the sort key and order from the "Preference" shared preferences. The reply is
 * parsed with the class that matches the chosen version, and a failed reply becomes a
 * WebApiException.
 */
package com.zalvono.dsvideo.net.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchCollectionVideoListTask extends NetworkTask<Void, Void, VideoItems> {

    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final String API_METHOD = "video_list";

    private final String mCollectionId;
    private final int mOffset;
    private final int mLimit;

    public FetchCollectionVideoListTask(String collectionId, int offset, int limit) {
        mCollectionId = collectionId;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mCollectionId));
        params.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));

        // Clamped to 1 or 2: a reported maximum of 4 becomes 2, while a maximum of 1 (or 0)
        // becomes 1.
        int apiVersion;
        try {
            apiVersion = ConnectionManager.getApiMaxVersion(API_NAME);

            if (apiVersion >= 2) {
                apiVersion = 2;
            }
            else {
                apiVersion = 1;
            }
        }
        catch (IOException e) {
            // A failed version lookup does not stop the task; it still sends the request, using
            // version 1.
            apiVersion = 1;
        }

        if (apiVersion == 1) {
            // Version 1 takes the plain string "files" here, whereas version 2 below takes a JSON
            // array of field names.
            params.add(new BasicKeyValuePair("additional", "files"));
            params.add(new BasicKeyValuePair("sort_by", "title"));
            params.add(new BasicKeyValuePair("sort_direction", "asc"));

        }
        else {
            Context context = App.getContext();
            SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);

            String[] additional = new String[]{"watched_ratio", "file", "poster_mtime"};
            Gson gson = new Gson();
            params.add(new BasicKeyValuePair("additional", gson.toJson(additional)));

            String sortBy = pref.getString("sort_type", "title");
            // Falls back to "title" when the saved key is not valid for collections; the saved
            // preference itself is left unchanged.
            if (!Common.VideoTypeSupportsSortKey(Common.VideoType.COLLECTION, sortBy)) {
                sortBy = "title";
            }
            params.add(new BasicKeyValuePair("sort_by", sortBy));
            // The sort order is passed through without a check and defaults to "asc" when nothing
            // is saved.
            params.add(new BasicKeyValuePair("sort_direction", pref.getString("sort_order", "asc")));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(apiVersion);
        request.putParams(params);

        InputStream is = null;
        JsonReader reader = null;
        try {
            is = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            VideoItems videoItems;

            // The response class must match the version that was requested, since V1 and V2
            // replies go through different VO classes and VideoItems factories.
            if (apiVersion == 1) {
                VideoListV1Vo vo = new Gson().fromJson(reader, VideoListV1Vo.class);
                // A reply that parses but reports failure becomes a WebApiException carrying the
                // server's error code, instead of being converted to VideoItems.
                if (!vo.getSuccess()) {
                    throw new WebApiException(vo.getError().getCode());
                }

                videoItems = VideoItems.createFromVideoListV1Vo(vo);
            }
            else {
                VideoListV2Vo vo = new Gson().fromJson(reader, VideoListV2Vo.class);
                if (!vo.getSuccess()) {
                    throw new WebApiException(vo.getError().getCode());
                }
                videoItems = VideoItems.createFromVideoListV2Vo(vo);
            }

            return videoItems;
        }
        finally {
            if (reader != null)
                reader.close();
        }
    }
}
