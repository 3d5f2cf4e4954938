/*
 * Requests SYNO.API.Encryption getinfo, version 1, with no extra parameters, and parses the reply
 * as an EncryptVo. The response reader is closed in finally, whether parsing succeeds or throws.
 */
package com.zalvono.dsvideo.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.vos.EncryptVo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FetchEncryptInfoTask extends NetworkTask<Void, Void, EncryptVo> {
    private static final String API_NAME = "SYNO.API.Encryption";
    private static final String API_METHOD = "getinfo";

    private static final int API_VERSION = 1;

    @Override
    public EncryptVo doNetworkAction() throws IOException {
        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);

        JsonReader jsonReader = null;
        try{
            jsonReader = new JsonReader(new InputStreamReader(request.doRequest(API_NAME), StandardCharsets.UTF_8));
            // Gson fills the EncryptVo from the JSON stream in a single pass.
            return new Gson().fromJson(jsonReader, EncryptVo.class);
        }finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }

}
