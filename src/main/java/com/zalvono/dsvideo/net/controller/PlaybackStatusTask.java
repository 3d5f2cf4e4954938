/*
 * Fetches the current playback status of one device and parses it into a PlaybackStatusVo. It uses
 * the VideoStation2 controller API when the server supports its version 2, and otherwise falls
 * back to the older playback API at its highest reported version. CheckApiVersion stores the
 * chosen API name, version and a VS2 flag in fields that doNetworkAction reads afterwards, so it
 * must run first. The two APIs name the device parameter differently.
 */
package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaybackStatusTask extends NetworkTask<Void, Void, PlaybackStatusVo> {
    private static final String VS_API_NAME   = "SYNO.VideoController.Playback";
    private static final String VS2_API_NAME   = "SYNO.VideoStation2.Controller.Playback";
    private static final String API_METHOD = "status";

    /**
     * Set only by CheckApiVersion and null until then; the same name is used both for the request
     * and for doRequest.
     */
    private       String mApiName;
    private       int    mApiVersion;
    /**
     * Only ever set to true; the fallback branch leaves it untouched, so once true it stays true
     * for this instance.
     */
    private       boolean mIsUsingVS2Api = false;
    private final String mDeviceId;

    public PlaybackStatusTask(String deviceId) {
        mDeviceId  = deviceId;
    }

    /**
     * Runs on each call, so the API choice follows what the server reports at that moment; an
     * IOException thrown here ends doNetworkAction before any request is built.
     */
    private void CheckApiVersion() throws IOException {
        if (Utils.isSupportedWebAPI(VS2_API_NAME, 2)) {
            mApiName = VS2_API_NAME;
            mApiVersion = 2;
            mIsUsingVS2Api = true;
        } else {
            mApiName = VS_API_NAME;
            mApiVersion = WebAPI.getInstance().getApiMaxVersion(VS_API_NAME);
        }
    }

    @Override
    public PlaybackStatusVo doNetworkAction() throws IOException {

        CheckApiVersion();

        List<BasicKeyValuePair> params = new ArrayList<>();
        // The VideoStation2 API takes the device as "device_id", while the older API takes it as
        // "id".
        if (mIsUsingVS2Api) {
            params.add(new BasicKeyValuePair("device_id", mDeviceId));
        } else {
            params.add(new BasicKeyValuePair("id", mDeviceId));
        }

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(mApiName)
                .setApiMethod(API_METHOD)
                .setApiVersion(mApiVersion);
        apiRequest.putParams(params);

        JsonReader jsonReader = null;
        PlaybackStatusVo result = null;

        try {
            // Uses the API name chosen above, so it always matches the name set on the request.
            InputStream in = apiRequest.doRequest(mApiName);
            jsonReader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            result =  gson.fromJson(jsonReader, PlaybackStatusVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }

        return result;
    }
}
