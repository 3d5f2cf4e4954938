/*
 * Tells the offline conversion web API to stop all conversion jobs and returns the reply parsed as
 * an OfflineConversionErrorVo. The request carries only the API name, method and version, so the
 * task needs no input and holds no state.
 */
package com.zalvono.dsvideo.net.offline;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class StopAllOfflineConversionTask extends NetworkTask<Void, Void, OfflineConversionErrorVo> {
    private static final String API_NAME = "SYNO.VideoStation.OfflineConversion";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "stop_all";

    @Override
    public OfflineConversionErrorVo doNetworkAction() throws IOException {
        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);

        InputStream content = null;
        JsonReader jsonReader = null;
        try {
            // Gson reads the response stream as UTF-8 text. Closing the JsonReader in the finally
            // block also closes this stream.
            content = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(
                    new InputStreamReader(content, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            return gson.fromJson(jsonReader, OfflineConversionErrorVo.class);
        } finally {
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
