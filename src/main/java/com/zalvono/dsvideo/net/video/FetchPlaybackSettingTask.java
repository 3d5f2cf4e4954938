/*
 * Fetches the playback settings of one file from version 2 of the VideoStation2 File API and
 * returns the parsed PlaybackSettingVo.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.PlaybackSettingVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchPlaybackSettingTask extends NetworkTask<Void, Void, PlaybackSettingVo> {
    private static final int API_VERSION = 2;
    private static final String API_NAME = "SYNO.VideoStation2.File";
    private static final String API_METHOD = "get_playback_setting";
    private final String mFileId;

    public FetchPlaybackSettingTask(String fileId) {
        mFileId = fileId;
    }

    @Override
    public PlaybackSettingVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        // The file id is sent as the plain string, not converted to JSON first.
        params.add(new BasicKeyValuePair("id", mFileId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The parsed object is returned with no success check, unlike the list tasks that
            // throw WebApiException. The finally block closes the reader, and with it the response
            // stream, both on return and on exception.
            return new Gson().fromJson(jr, PlaybackSettingVo.class);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }
}
