/*
 * Stops selected offline conversion jobs through the offline conversion web API and returns the
 * reply parsed as an OfflineConversionErrorVo. The constructor's ids become a JSON array of
 * integers and are sent in a single id parameter. The response reader is closed in a finally
 * block.
 */
package com.zalvono.dsvideo.net.offline;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StopOfflineConversionTask extends NetworkTask<Void, Void, OfflineConversionErrorVo> {
    private static final String API_NAME = "SYNO.VideoStation.OfflineConversion";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "stop";

    private final String[] mIds;

    public StopOfflineConversionTask(String[] ids) {
        mIds = ids;
    }

    @Override
    public OfflineConversionErrorVo doNetworkAction() throws IOException {
        Gson gson = new Gson();

        List<BasicKeyValuePair> params = new ArrayList<>();
        JSONArray arr = new JSONArray();
        // Null or empty ids are skipped. Every other id must parse as an int, or Integer.valueOf
        // throws NumberFormatException before the request is built. For example, {"7", null, "8"}
        // gives [7,8]. Passing a null array throws NullPointerException in this loop.
        for (String i : mIds) {
            if (!TextUtils.isEmpty(i)) {
                arr.put(Integer.valueOf(i));
            }
        }
        // All ids are sent at once as JSON text, and the value is "[]" if none survived the
        // filter.
        params.add(new BasicKeyValuePair("id", arr.toString()));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream content = null;
        JsonReader jsonReader = null;
        try {
            content = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(
                    new InputStreamReader(content, StandardCharsets.UTF_8));
            // The reply is parsed into OfflineConversionErrorVo and handed back; no field of it is
            // examined here.
            return gson.fromJson(jsonReader, OfflineConversionErrorVo.class);
        } finally {
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
