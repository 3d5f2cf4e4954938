/*
 * Fetches the details of one collection by id from the collection web API (method getinfo, version
 * 2) and decodes the JSON reply into a CollectionInfoVo. It follows the same sequence as the other
 * tasks here: build the parameters, send the request, parse the stream, close it in finally.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.CollectionInfoVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchCollectionInfoV2Task extends NetworkTask<Void, Void, CollectionInfoVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final String API_METHOD = "getinfo";
    private static final int API_VERSION = 2;

    private final String mId;

    public FetchCollectionInfoV2Task(String id) {
        mId = id;
    }

    @Override
    public CollectionInfoVo doNetworkAction () throws IOException {
        List<BasicKeyValuePair> data = new ArrayList<>();
        // The collection id is the only parameter sent with this request.
        data.add(new BasicKeyValuePair("id", mId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(data);

        InputStream is = null;
        JsonReader reader = null;
        try {
            is = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            return (new Gson()).fromJson(reader, CollectionInfoVo.class);
        }
        finally {
            // Runs whether parsing returns or throws, so the reader and its stream are released on
            // both paths; reader stays null if doRequest failed.
            if (reader != null)
                reader.close();
        }
    }
}
