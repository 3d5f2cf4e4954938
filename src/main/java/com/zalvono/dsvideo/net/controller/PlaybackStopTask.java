/*
 * Sends a stop command for one device through the "stop" method of the playback API at version 1
 * and parses the reply into a BaseVo. The device id is the only value sent.
 */
package com.zalvono.dsvideo.net.controller;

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

public class PlaybackStopTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoController.Playback";
    private static final String API_METHOD = "stop";
    private static final int    API_VERSION = 1;

    /**
     * Id of the device whose playback is stopped, sent unchanged under the key "id".
     */
    private final String mDeviceId;

    public PlaybackStopTask(String deviceId) {
        mDeviceId  = deviceId;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        // Kept null until the stream is opened, so a failed request leaves nothing to close and
        // its exception goes to the caller.
        JsonReader jsonReader = null;
        BaseVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                // Closes the reader and the response stream under it even when Gson throws.
                jsonReader.close();
            }
        }

        return result;
    }
}
