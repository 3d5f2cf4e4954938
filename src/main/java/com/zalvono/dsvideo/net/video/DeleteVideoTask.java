/*
 * Deletes one or more video files in a single call to the delete method, version 2, of
 * SYNO.VideoStation.Video. The list of file ids is serialized to a JSON array and sent as one
 * parameter. The reply is bound to a BaseVo and returned.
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

public class DeleteVideoTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Video";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "delete";

    private final List<String> mFileIds;

    public DeleteVideoTask(List<String> fileIds) {
        mFileIds = fileIds;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        // The ids are sent as one JSON array string. For example, ["12","34"] becomes
        // files=["12","34"], an empty list sends "[]", and Gson writes "null" for a null list.
        pairs.add(new BasicKeyValuePair("files", gson.toJson(mFileIds)));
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
            // A second Gson instance is created here. Either instance would read the reply the
            // same way, since neither is configured.
            responseVo = new Gson().fromJson(reader, BaseVo.class);
        } finally {
            if (reader != null) {
                // Closing the reader also closes the response stream. It is null only if doRequest
                // threw.
                reader.close();
            }
        }
        return responseVo;
    }
}
