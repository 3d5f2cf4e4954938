/*
 * Sets the repeat mode of one device through the "set_repeat" method of the playback API, using
 * the highest version the server reports, and parses the reply into a BaseVo. The device id and
 * the mode string are sent unchanged as "id" and "repeat_mode".
 */
package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaybackRepeatTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoController.Playback";
    private static final String API_METHOD = "set_repeat";

    private final String mDeviceId;
    /**
     * Passed through as given; no check here limits which mode strings are accepted.
     */
    private final String mRepeatMode;

    public PlaybackRepeatTask(String deviceId, String repeatMode) {
        mDeviceId  = deviceId;
        mRepeatMode = repeatMode;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        params.add(new BasicKeyValuePair("repeat_mode", mRepeatMode));

        // Looked up on every run, unlike the pause, seek and stop tasks, which always use version
        // 1.
        int apiVersion = WebAPI.getInstance().getApiMaxVersion(API_NAME);

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(apiVersion);
        apiRequest.putParams(params);

        // Left null until the stream opens, so a failing doRequest leaves nothing to close and its
        // IOException goes to the caller.
        JsonReader jsonReader = null;
        BaseVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, BaseVo.class);
        } finally {
            // Closes the reader chain and the response stream even if parsing throws.
            if (jsonReader != null) {
                jsonReader.close();
            }
        }

        return result;
    }
}
