/*
 * Creates a collection with the given title by calling the create method, version 1, of
 * SYNO.VideoStation.Collection, and returns the reply bound to an IdVo. It differs from
 * CreateCollectionV2Task in the API version and in sending only the title, with no sharing
 * parameters.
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

public class CreateCollectionTask extends NetworkTask<Void, Void, IdVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "create";

    private final String mCollectionTitle;

    public CreateCollectionTask(String collectionTitle) {
        mCollectionTitle = collectionTitle;
    }

    @Override
    public IdVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        // The title is the sole parameter. It is passed exactly as given, with no trimming or
        // checks in this class.
        pairs.add(new BasicKeyValuePair("title", mCollectionTitle));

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
            // The reply is bound to IdVo rather than BaseVo, so the caller reads the created
            // entry's data from the returned object.
            responseVo = new Gson().fromJson(reader, IdVo.class);
        } finally {
            if (reader != null) {
                // Closing the reader also closes the underlying response stream. It is null only
                // when doRequest failed.
                reader.close();
            }
        }
        return responseVo;
    }
}
