/*
 * Reads the current volume of one remote device through the "getvolume" method of the volume API
 * at version 1 and parses the UTF-8 JSON reply into a DeviceVolumeVo. The device id is fixed when
 * the task is built, so each device needs its own task.
 */
package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.controller.DeviceVolumeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GetRemoteDeviceVolumeTask extends NetworkTask<Void, Void, DeviceVolumeVo> {
    private static final String API_NAME = "SYNO.VideoController.Volume";
    private static final String API_METHOD = "getvolume";
    private static final int    API_VERSION = 1;

    /**
     * Device whose volume is queried; it is sent unchanged under the key "id" as the request's
     * only parameter.
     */
    private final String mDeviceId;

    public GetRemoteDeviceVolumeTask(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public DeviceVolumeVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        // Stays null until the response stream exists, so the finally block closes only what was
        // opened; an IOException or a parse error still reaches the caller after the close.
        JsonReader jsonReader = null;
        DeviceVolumeVo result = null;

        try {
            InputStream in = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result = gson.fromJson(jsonReader, DeviceVolumeVo.class);
        } finally {
            if (jsonReader != null) {
                // Closes the whole reader chain, including the response stream, whether or not
                // parsing succeeded.
                jsonReader.close();
            }
        }

        return result;
    }
}
