/*
 * Asks the server which subtitles exist for one video, identified by the id string passed to the
 * constructor, and parses the JSON reply into a SubtitleVo. It uses the same subtitle API name and
 * version as the task that fetches a single subtitle, differing only in the list method and the id
 * parameter.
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

public class FetchSubtitleListTask extends NetworkTask<Void, Void, SubtitleVo> {
    private static final String API_METHOD = "list";
    private static final int API_VERSION = 1;

    private WebAPI webapi;

    private String mVideoId;

    public FetchSubtitleListTask(String ip, int port, String videoId) {
        // Defaults to plain HTTP.
        this(ip, port, false, videoId);
    }

    public FetchSubtitleListTask(String ip, int port, boolean isHttps, String videoId) {
        this.webapi = WebAPI.getInstance(ip, port, isHttps);
        this.mVideoId = videoId;
    }

    @Override
    public SubtitleVo doNetworkAction() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", mVideoId));
        HttpResponse resp = webapi.doRequest("SYNO.VideoStation.Subtitle", API_METHOD, API_VERSION, params);
        // Reads the whole body as a string, then Gson builds a new SubtitleVo on each call.
        String result = EntityUtils.toString(resp.getEntity());
        SubtitleVo subtitle = new Gson().fromJson(result, SubtitleVo.class);
        return subtitle;
    }


}
