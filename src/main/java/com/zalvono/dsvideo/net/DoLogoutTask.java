/*
 * Ends the VideoStation session through SYNO.API.Auth logout and parses the reply as a BaseVo. In
 * its finally block, which runs even when the request fails, it stops all punch connections,
 * clears relay records and empties Glide's disk cache. onPostExecute then clears WebAPI's cookies
 * and Glide's memory cache. The split follows Glide's rule that the disk cache is cleared off the
 * main thread and the memory cache on it.
 */
package com.zalvono.dsvideo.net;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DoLogoutTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.API.Auth";
    private static final String API_METHOD = "logout";
    private static final int API_VERSION = 1;

    @Override
    public BaseVo doNetworkAction() throws IOException {

        List<BasicKeyValuePair> params = new ArrayList<>();
        // Names the same session that DoLoginTask opens.
        params.add(new BasicKeyValuePair("session", "VideoStation"));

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
            // disconnect current punchInfo when logout
            PunchInfoManager.getInstance().stopAll();

            // clean relay related record
            RelayUtil.clearAllRelayRecords();
            // Glide requires clearDiskCache to run on a background thread, so it belongs here
            // rather than in onPostExecute.
            Glide.get(App.getContext()).clearDiskCache();
        }
    }

    @Override
    protected void onPostExecute(BaseVo baseVo) {
        // Cookies are dropped here, so requests after logout no longer get the old session cookie
        // from AddCookiesInterceptor.
        WebAPI.getInstance().clearCookies();
        Glide.get(App.getContext()).clearMemory();
    }
}
