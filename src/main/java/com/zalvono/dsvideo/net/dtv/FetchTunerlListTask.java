/*
 * Requests the list of DTV tuners from the server and parses the JSON reply into a TunerListVo.
 * The constructors choose the WebAPI for a host, port and scheme. doNetworkAction builds the
 * query, sends it and deserialises the whole response body with Gson.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FetchTunerlListTask extends NetworkTask<Void, Void, TunerListVo> {
    private static final String API_METHOD = "list";
    private static final int API_VERSION = 1;

    private WebAPI webapi;

    /**
     * Keeps the last parsed list after doNetworkAction returns; it stays null until a request has
     * been parsed.
     */
    private TunerListVo resultVo;

    public FetchTunerlListTask(String ip, int port) {
        // Defaults to plain HTTP.
        this(ip, port, false);
    }

    public FetchTunerlListTask(String ip, int port, boolean isHttps) {
        this.webapi = WebAPI.getInstance(ip, port, isHttps);
    }

    @Override
    public TunerListVo doNetworkAction() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("offset", "0"));
        params.add(new BasicNameValuePair("limit", "-1"));
        // Asks for each tuner's channel status to be included in the list entries.
        params.add(new BasicNameValuePair("additional", "channel_status"));
        HttpResponse resp = webapi.doRequest("SYNO.DTV.Tuner", API_METHOD, API_VERSION, params);
        // Reads the entire body into one string before parsing, so the full reply is held in
        // memory.
        String result = EntityUtils.toString(resp.getEntity());
        resultVo = new Gson().fromJson(result, TunerListVo.class);
        return resultVo;
    }
}
