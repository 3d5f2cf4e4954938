/*
 * Asks the controller password API, under the testpassword method, whether a password is correct
 * for a device, and returns the parsed PasswordCorrectVo. It uses the same API name and version as
 * SetPasswordTask, and the same flow: build the parameters, set up a WebAPIRequest, run it, and
 * parse the UTF-8 JSON reply.
 */
package com.zalvono.dsvideo.net.controller;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.controller.PasswordCorrectVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TestPasswordTask extends NetworkTask<Void, Void, PasswordCorrectVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.VideoController.Password";
    private static final String API_METHOD              = "testpassword";

    private final String mDeviceId;
    /**
     * May be null, and that case changes which parameters are sent.
     */
    private final String mPassword;

    public TestPasswordTask(String deviceId, String password) {
        mDeviceId = deviceId;
        mPassword = password;
    }

    @Override
    public PasswordCorrectVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        // A null password leaves the key out entirely, so only the id is sent; an empty string is
        // not null and is still sent as a password parameter.
        if (mPassword != null) {
            params.add(new BasicKeyValuePair("password", mPassword));
        }

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream response = null;
        JsonReader jsonReader = null;
        try {
            response = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(response, StandardCharsets.UTF_8));

            // The reply is mapped onto PasswordCorrectVo rather than BaseVo, since this call
            // returns a result about the password.
            return new Gson().fromJson(jsonReader, PasswordCorrectVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
