/*
 * Changes the title of an existing collection through the edit method, version 1, of
 * SYNO.VideoStation.Collection. The collection id and the new title are sent together in one
 * request. The JSON reply is bound to a BaseVo and returned.
 */
package com.zalvono.dsvideo.net.video;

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

public class EditCollectionTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "edit";

    private final String mCollectionId;
    private final String mCollectionTitle;

    public EditCollectionTask(String collectionId, String collectionTitle) {
        mCollectionId = collectionId;
        mCollectionTitle = collectionTitle;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        // The id selects the collection and the title is its new value. Both are sent exactly as
        // given.
        pairs.add(new BasicKeyValuePair("id", mCollectionId));
        pairs.add(new BasicKeyValuePair("title", mCollectionTitle));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        InputStream responseInput = null;
        JsonReader reader = null;
        BaseVo responseVo;
        try {
            responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            // Gson maps the reply onto BaseVo by field name and ignores any fields that BaseVo
            // lacks.
            responseVo = new Gson().fromJson(reader, BaseVo.class);
        } finally {
            if (reader != null) {
                // Closing the reader also closes the response stream. It is null if the request
                // threw first.
                reader.close();
            }
        }
        return responseVo;
    }
}
