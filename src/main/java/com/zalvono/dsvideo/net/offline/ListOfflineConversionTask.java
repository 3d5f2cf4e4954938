/*
 * Fetches the list of offline conversion jobs from the offline conversion web API, asking for
 * produced_file as extra data, and returns the reply parsed as an OfflineConversionVo. The task
 * takes no input. doNetworkAction builds a fixed request, sends it, and closes the response reader
 * in a finally block.
 */
package com.zalvono.dsvideo.net.offline;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.offline.OfflineConversionVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ListOfflineConversionTask extends NetworkTask<Void, Void, OfflineConversionVo> {
    private static final String API_NAME = "SYNO.VideoStation.OfflineConversion";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "list";

    @Override
    public OfflineConversionVo doNetworkAction() throws IOException {

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        List<BasicKeyValuePair> params = new ArrayList<>();
        // The additional parameter is sent as JSON text, which here is ["produced_file"]. Other
        // field names would go into this same array.
        JSONArray arr = new JSONArray();
        arr.put("produced_file");
        params.add(new BasicKeyValuePair("additional", arr.toString()));
        apiRequest.putParams(params);

        InputStream content = null;
        JsonReader jsonReader = null;
        try {
            content = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(
                    new InputStreamReader(content, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            // Gson maps the whole reply onto OfflineConversionVo, and that object is the task's
            // only result.
            return gson.fromJson(jsonReader, OfflineConversionVo.class);
        } finally {
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
