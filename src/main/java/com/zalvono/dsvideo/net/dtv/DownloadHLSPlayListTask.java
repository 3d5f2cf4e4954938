/*
 * Issues a stream call to the DTV streaming API for a tuner, stream id and format, and returns
 * null as its Void result. The three constructor values are sent as request parameters. The
 * response stream is wrapped in a UTF-8 JsonReader and then closed without any of it being read or
 * parsed.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DownloadHLSPlayListTask extends NetworkTask<Void, Void, Void> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Streaming";
    private static final String API_METHOD              = "stream";

    private final String mTunerId;
    private final String mStreamId;
    /**
     * Passed through unchanged as the "format" parameter; its allowed values are not checked here.
     */
    private final String mFormat;

    public DownloadHLSPlayListTask(final String tunerId, final String streamId, final String format) {
        mTunerId = tunerId;
        mStreamId = streamId;
        mFormat = format;
    }

    @Override
    public Void doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // The stream id is sent under "stream_id", while CloseLiveStreamTask sends the same kind
        // of value under "id".
        params.add(new BasicKeyValuePair("stream_id", mStreamId));
        params.add(new BasicKeyValuePair("format", mFormat));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream response = null;
        JsonReader jsonReader = null;
        try {
            response = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(response, StandardCharsets.UTF_8));
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
        // Void admits only null, so a successful run returns null and failures surface only as a
        // thrown IOException.
        return null;
    }
}
