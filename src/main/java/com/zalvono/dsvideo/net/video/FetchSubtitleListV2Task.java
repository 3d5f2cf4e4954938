/*
 * Asks version 2 of the VideoStation Subtitle API for the subtitles of one file and returns the
 * parsed SubtitleV2Vo as is, with no success check.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchSubtitleListV2Task extends NetworkTask<Void, Void, SubtitleV2Vo> {

    private static final String API_NAME = "SYNO.VideoStation.Subtitle";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "list";

    private final String mFileId;

    public FetchSubtitleListV2Task(String fileId) {
        mFileId = fileId;
    }

    @Override
    public SubtitleV2Vo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        // The file id is sent unchanged under the key "id".
        params.add(new BasicKeyValuePair("id", mFileId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        // Stays null until the reader exists, so the finally block closes it only when the request
        // returned a stream.
        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return new Gson().fromJson(jr, SubtitleV2Vo.class);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }
}
