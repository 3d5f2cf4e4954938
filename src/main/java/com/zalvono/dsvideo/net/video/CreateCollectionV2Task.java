/*
 * Creates a collection through version 2 of the same create method, which can also carry sharing
 * settings. The constructor stores the title, the sharing flag and two date strings.
 * doNetworkAction sends the dates only when sharing is enabled, then binds the JSON reply to an
 * IdVo and returns it.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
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

public class CreateCollectionV2Task extends NetworkTask<Void, Void, IdVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "create";

    private final String mCollectionTitle;
    /**
     * This flag decides whether mDateAvailable and mDateExpired are sent at all.
     */
    private final boolean mIsEnableSharing;
    private final String mDateAvailable;
    private final String mDateExpired;

    public CreateCollectionV2Task(String collectionTitle, boolean isEnableSharing, String dateAvailable, String dateExpired) {
        mCollectionTitle = collectionTitle;
        mIsEnableSharing = isEnableSharing;
        mDateAvailable = dateAvailable;
        mDateExpired = dateExpired;
    }

    @Override
    public IdVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicKeyValuePair("title", mCollectionTitle));
        // String.valueOf sends the flag as the text "true" or "false".
        pairs.add(new BasicKeyValuePair("enable_sharing", String.valueOf(mIsEnableSharing)));
        // With sharing off, both date values are ignored, so callers may pass null for them. For
        // example, ("Trip", false, null, null) sends only title=Trip and enable_sharing=false.
        if (mIsEnableSharing) {
            pairs.add(new BasicKeyValuePair("date_available", mDateAvailable));
            pairs.add(new BasicKeyValuePair("date_expired", mDateExpired));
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
            // Gson binds the reply to IdVo by field name.
            responseVo = new Gson().fromJson(reader, IdVo.class);
        } finally {
            if (reader != null) {
                // reader is null only when the request threw before it was built. Closing it also
                // closes the response stream.
                reader.close();
            }
        }
        return responseVo;
    }
}
