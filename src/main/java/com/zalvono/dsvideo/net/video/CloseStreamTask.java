/*
 * Ends a streaming session by sending a StreamInfo's stream id and format to the close method,
 * version 1, of SYNO.VideoStation.Streaming. The reply is parsed into a BaseVo but never used, and
 * the task's result is always null. Callers therefore see a failure only as an exception thrown by
 * the request or the parsing.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.video.StreamInfo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CloseStreamTask extends NetworkTask<Void, Void, Void> {
    private static final String API_NAME = "SYNO.VideoStation.Streaming";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "close";

    private final StreamInfo mStreamInfo;

    public CloseStreamTask(StreamInfo streamInfo) {
        mStreamInfo = streamInfo;
    }

    @Override
    public Void doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        // Both values are read from mStreamInfo when the action runs, not when the task is built,
        // so they reflect the object's state at send time.
        pairs.add(new BasicKeyValuePair("id", mStreamInfo.getStreamId()));
        pairs.add(new BasicKeyValuePair("format", mStreamInfo.getFormat()));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        InputStream responseInput = null;
        JsonReader reader = null;
        try {
            // An exception here skips reader creation and leaves reader null, and the finally
            // block handles that case.
            responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            BaseVo baseVo = new Gson().fromJson(reader, BaseVo.class);
        } finally {
            if (reader != null) {
                // This close also closes the InputStreamReader and the response stream it wraps.
                reader.close();
            }
        }
        return null;
    }
}
