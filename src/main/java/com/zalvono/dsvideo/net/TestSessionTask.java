/*
 * Calls SYNO.Core.Desktop.Timeout check, version 1, with an empty parameter list, to check the
 * current session, and parses the reply as a BaseVo. The reader is closed in finally, whether
 * parsing succeeds or throws.
 */
package com.zalvono.dsvideo.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class TestSessionTask extends NetworkTask<Void, Void, BaseVo> {

    private static final String API_NAME = "SYNO.Core.Desktop.Timeout";
    private static final String API_METHOD = "check";

    private static final int API_VERSION = 1;

    @Override
    public BaseVo doNetworkAction() throws IOException {
        // The check takes no parameters, so an empty list is sent.
        ArrayList<BasicKeyValuePair> params = new ArrayList<>();
        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(request.doRequest(API_NAME), StandardCharsets.UTF_8));
            return new Gson().fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
