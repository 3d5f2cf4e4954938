/*
 * Asks the audio-track web API (method list, version 1) for the tracks of one file and returns the
 * parsed AudioTrackVo. The file id given to the constructor is the only request parameter. The
 * reply is decoded as UTF-8 JSON with Gson, and the reader is closed in a finally block.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchAudioTrackListTask extends NetworkTask<Void, Void, AudioTrackVo> {

    private static final String API_NAME = "SYNO.VideoStation.AudioTrack";
    private static final String API_METHOD = "list";
    private static final int API_VERSION = 1;

    private final String mFileId;

    public FetchAudioTrackListTask(String fileId) {
        mFileId = fileId;
    }

    @Override
    public AudioTrackVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();

        params.add(new BasicKeyValuePair("id", mFileId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);


        InputStream inStream = null;
        JsonReader jr = null;

        try {
            // The stream is wrapped in an explicit UTF-8 reader so that Gson's parsing does not
            // depend on the platform's default charset.
            inStream = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            AudioTrackVo vo = gson.fromJson(jr, AudioTrackVo.class);
            return vo;

        }
        finally {
            // Closing the JsonReader also closes the stream beneath it; if doRequest threw, jr is
            // still null and nothing is closed here.
            if (jr != null) {
                jr.close();
            }
        }
    }

}
