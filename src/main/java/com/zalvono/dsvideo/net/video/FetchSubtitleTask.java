/*
 * Fetches one subtitle by its path on the server and parses the JSON reply into a SubtitleVo, the
 * same type the subtitle list call returns. The path from the constructor goes out as the
 * subtitlepath parameter of the get method, through the WebAPI chosen for the host, port and
 * scheme.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.vos.video.SubtitleVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FetchSubtitleTask extends NetworkTask<Void, Void, SubtitleVo> {
    private static final String API_METHOD = "get";
    private static final int API_VERSION = 1;

    private WebAPI webapi;

    private String mPath;

    public FetchSubtitleTask(String ip, int port, String path) {
        // Defaults to plain HTTP.
        this(ip, port, false, path);
    }

    public FetchSubtitleTask(String ip, int port, boolean isHttps, String path) {
        this.webapi = WebAPI.getInstance(ip, port, isHttps);
        this.mPath = path;
    }

    @Override
    public SubtitleVo doNetworkAction() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("subtitlepath", mPath));
        HttpResponse resp = webapi.doRequest("SYNO.VideoStation.Subtitle", API_METHOD, API_VERSION, params);
        // The whole body is read into one string before Gson parses it.
        String result = EntityUtils.toString(resp.getEntity());
        SubtitleVo subtitle = new Gson().fromJson(result, SubtitleVo.class);
        return subtitle;
    }


}
