/*
 * Sends an edit request for one collection to the collection web API (method edit, version 2) and
 * parses the JSON reply into a BaseVo. The constructor captures every value up front.
 * doNetworkAction turns those values into request parameters, leaving out the title when it is
 * empty and the sharing dates when sharing is off. It then reads the response stream through Gson
 * and closes it in a finally block.
 */
package com.zalvono.dsvideo.net.video;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EditCollectionV2Task extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final String API_METHOD = "edit";
    private static final int API_VERSION = 2;

    private final String mCollectionId;
    private final String mCollectionTitle;
    private final boolean mIsEnableSharing;
    private final String mDateAvailable;
    private final String mDateExpired;

    /**
     * The two date strings are stored unchanged and are only used when isEnableSharing is true.
     */
    public EditCollectionV2Task(String id, String title, boolean isEnableSharing, String dateAvailable, String dateExpired) {
        mCollectionId = id;
        mCollectionTitle = title;
        mIsEnableSharing = isEnableSharing;
        mDateAvailable = dateAvailable;
        mDateExpired = dateExpired;
    }

    @Override
    public BaseVo doNetworkAction () throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();

        params.add(new BasicKeyValuePair("id", mCollectionId));
        // TextUtils.isEmpty is true for both null and "", so either one keeps the title parameter
        // out of the request.
        if (!TextUtils.isEmpty(mCollectionTitle))
            params.add(new BasicKeyValuePair("title", mCollectionTitle));
        // String.valueOf on a boolean yields "true" or "false", which is the text sent for
        // enable_sharing.
        params.add(new BasicKeyValuePair("enable_sharing", String.valueOf(mIsEnableSharing)));
        // The availability window is attached only while sharing is on; with sharing off, neither
        // date field is sent, even if it holds a value.
        if (mIsEnableSharing) {
            params.add(new BasicKeyValuePair("date_available", mDateAvailable));
            params.add(new BasicKeyValuePair("date_expired", mDateExpired));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);


        InputStream inStream = null;
        JsonReader jr = null;

        try {
            inStream = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            BaseVo vo = gson.fromJson(jr, BaseVo.class);
            return vo;

        }
        finally {
            // jr is still null when doRequest throws, so the guard skips the close; closing the
            // JsonReader also closes the InputStreamReader and the stream beneath it.
            if (jr != null) {
                jr.close();
            }
        }


    }
}
