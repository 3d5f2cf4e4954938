/*
 * Sends a device id and a volume level to the controller volume API as a setvolume call and parses
 * the JSON reply into a BaseVo. The parameters are built from the two constructor values, set on a
 * WebAPIRequest with fixed name, method and version, and the response stream is read through a
 * UTF-8 JsonReader that is always closed once the request has returned.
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

public class SetRemoteDeviceVolumeTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.VideoController.Volume";
    private static final String API_METHOD              = "setvolume";

    private final String mDeviceId;
    /**
     * Kept as an int and checked against no range here, so any int, including a negative one, is
     * sent on to the server.
     */
    private final int mVolume;

    public SetRemoteDeviceVolumeTask(String deviceId, int volume) {
        mDeviceId = deviceId;
        mVolume = volume;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        // String.valueOf gives the decimal text of the volume, so a volume of 35 is sent as "35".
        params.add(new BasicKeyValuePair("volume", String.valueOf(mVolume)));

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
