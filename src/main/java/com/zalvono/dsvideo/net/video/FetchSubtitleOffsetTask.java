/*
 * Calls get_offset on version 2 of the VideoStation2 Subtitle API for one subtitle of one file and
 * returns the parsed SubtitleOffsetVo with no success check. This is a different API name from the
 * one the subtitle list task uses.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.SubtitleOffsetVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchSubtitleOffsetTask extends NetworkTask<Void, Void, SubtitleOffsetVo> {

    private static final String API_METHOD = "get_offset";
    private static final String API_NAME = "SYNO.VideoStation2.Subtitle";
    private static final int API_VERSION = 2;

    private final String mFileId;
    private final String mSubtitleId;

    public FetchSubtitleOffsetTask(String fileId, String subtitleId) {
        mFileId = fileId;
        mSubtitleId = subtitleId;
    }

    @Override
    protected SubtitleOffsetVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("file_id", mFileId));
        // file_id is sent as given, while subtitle_id first passes through Utils.getJsonString.
        params.add(new BasicKeyValuePair("subtitle_id", Utils.getJsonString(mSubtitleId)));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The finally block closes the reader and the response stream, whether the parse
            // returns or throws.
            return new Gson().fromJson(jr, SubtitleOffsetVo.class);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }
}
