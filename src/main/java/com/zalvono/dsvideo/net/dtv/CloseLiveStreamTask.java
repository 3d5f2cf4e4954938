/*
 * Asks the DTV streaming API, with its close method, to close a live stream on a tuner, and
 * returns the reply parsed into a BaseVo. The tuner id and stream id from the constructor become
 * the request parameters; the response stream is decoded as UTF-8 JSON and its reader is closed
 * before returning.
 */
package com.zalvono.dsvideo.net.dtv;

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

public class CloseLiveStreamTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Streaming";
    private static final String API_METHOD              = "close";

    private final String mTunerId;
    /**
     * The id of the stream to close; it is sent as the "id" parameter, while
     * DownloadHLSPlayListTask sends its stream id under "stream_id".
     */
    private final String mStreamId;

    public CloseLiveStreamTask(String tunerId, String streamId) {
        mTunerId = tunerId;
        mStreamId = streamId;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // Only these two keys are sent, and neither value is checked for null or emptiness here.
        params.add(new BasicKeyValuePair("id", mStreamId));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream response = null;
        JsonReader jsonReader = null;
        try {
            response = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(response, StandardCharsets.UTF_8));

            return new Gson().fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
