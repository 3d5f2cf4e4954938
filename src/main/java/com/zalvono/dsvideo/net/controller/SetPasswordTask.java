/*
 * Sends a device id and a new password to the controller password API as a setpassword call and
 * turns the JSON reply into a BaseVo. doNetworkAction builds the two parameters, sets the fixed
 * API name, method and version on a WebAPIRequest, runs it, and parses the returned stream through
 * a UTF-8 JsonReader that is closed before the method returns.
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

public class SetPasswordTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.VideoController.Password";
    private static final String API_METHOD              = "setpassword";

    /**
     * Both values are final and set once in the constructor, so a task instance sends the same id
     * and password every time it runs.
     */
    private final String mDeviceId;
    private final String mPassword;

    public SetPasswordTask(String deviceId, String password) {
        mDeviceId = deviceId;
        mPassword = password;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mDeviceId));
        // The password is added as given, with no null check, unlike TestPasswordTask, which
        // leaves the key out when the password is null.
        params.add(new BasicKeyValuePair("password", mPassword));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream response = null;
        JsonReader jsonReader = null;
        try {
            // API_NAME is passed to doRequest as well as being set on the request builder above.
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
