/*
 * Moves playback on one device to a given position through the "seek" method of the playback API
 * at version 1, sending the device id and the position, and parses the reply into a BaseVo.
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

public class PlaybackSeekTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoController.Playback";
    private static final String API_METHOD = "seek";
    private static final int    API_VERSION = 1;

    private final String mDeviceId;
    /**
     * Sent as a decimal string, for example 300 becomes "300"; there is no range check, so zero or
     * a negative value is passed through unchanged.
     */
    private final int    mPosition;

    public PlaybackSeekTask(String deviceId, int position) {
        mDeviceId  = deviceId;
        mPosition  = position;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        params.add(new BasicKeyValuePair("position", String.valueOf(mPosition)));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        // Stays null if doRequest throws, so the finally block skips the close and the exception
        // reaches the caller.
        JsonReader jsonReader = null;
        BaseVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                // Closing the reader also closes the response stream, and this runs whether or not
                // Gson succeeded.
                jsonReader.close();
            }
        }

        return result;
    }
}
