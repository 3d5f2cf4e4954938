/*
 * Pages through recorded TV channels or TV programs, chosen by apiType, using version 1 of the
 * TVRecording API, and returns the parsed group list. Every request sorts by title in ascending
 * order.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.RecordingGroupVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// List TV channels / TV programs
public class FetchRecordingListTask extends NetworkTask<Void, Void, GroupVo> {
    private static final String API_NAME = "SYNO.VideoStation2.TVRecording";
    private static final String API_METHOD_CHANNEL = "list_channel";
    private static final String API_METHOD_PROGRAM = "list_program";

    private final int apiType; // 0:TV channels, 1: TV programs
    /**
     * The paging window is passed straight through as decimal strings; no range check is made
     * here.
     */
    private final int offset;
    private final int limit;

    public FetchRecordingListTask(int apiType, int offset, int limit) {
        this.apiType = apiType;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public GroupVo doNetworkAction() throws IOException {
        Gson gson = new Gson();

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("offset", String.valueOf(offset)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        // Sent with the same value, 4, whichever list is requested.
        params.add(new BasicKeyValuePair("preview_video", String.valueOf(4)));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(apiType == 0 ? API_METHOD_CHANNEL : API_METHOD_PROGRAM)
                .setApiVersion(1);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Parsed as RecordingGroupVo and returned under its GroupVo type; there is no success
            // check before returning, and the finally block closes the stream either way.
            return gson.fromJson(jr, RecordingGroupVo.class);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }
}
