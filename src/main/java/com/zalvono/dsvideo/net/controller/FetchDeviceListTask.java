/*
 * Sends the device-list call ("list", version 1) with no arguments and turns the UTF-8 JSON reply
 * into a DeviceListVo with a single Gson pass.
 */
package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchDeviceListTask extends NetworkTask<Void, Void, DeviceListVo> {
    private static final String API_NAME = "SYNO.VideoController.Device";
    private static final String API_METHOD = "list";
    private static final int    API_VERSION = 1;

    @Override
    public DeviceListVo doNetworkAction() throws IOException {

        // The list call takes no arguments, so this list is passed to the request empty.
        List<BasicKeyValuePair> params = new ArrayList<>();

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        // Declared outside the try so the finally block can reach it; it stays null if doRequest
        // throws, so nothing is closed and the exception goes straight to the caller.
        JsonReader jsonReader = null;
        DeviceListVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, DeviceListVo.class);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the response stream
            // beneath it, and this runs even when Gson fails partway through parsing.
            if (jsonReader != null) {
                jsonReader.close();
            }
        }

        return result;
    }
}
