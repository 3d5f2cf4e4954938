/*
 * Queries SYNO.API.Info for every API the server offers and parses the reply as a QueryVo. On
 * success it stores the returned list on the shared WebAPI instance.
 */
package com.zalvono.dsvideo.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.vos.QueryVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchQueryAllTask extends NetworkTask<Void, Void, QueryVo> {
    private static final String API_NAME = "SYNO.API.Info";
    private static final String API_METHOD = "query";

    private static final int API_VERSION = 1;

    @Override
    public QueryVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        // "all" asks for every API instead of a named subset.
        params.add(new BasicKeyValuePair("query", "all"));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(request.doRequest(API_NAME), StandardCharsets.UTF_8));
            return new Gson().fromJson(jsonReader, QueryVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }

    @Override
    public void onPostSuccess(QueryVo queryVo) {
        // Runs only after a successful reply and replaces the APIs known to the shared WebAPI with
        // the returned data.
        WebAPI.getInstance().setKnownAPIs(queryVo.getData());
    }
}
