package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the subtitle delay of one file and subtitle pair. The server keeps milliseconds with the
 * opposite sign (FetchSubtitleOffsetTask reads -700 as a 0.7 s delay), so a delay of 0.7 s is sent
 * as -700.
 */
public class SetSubtitleOffsetTask extends NetworkTask<Void, Void, BaseVo2> {
    private static final String API_NAME = "SYNO.VideoStation2.Subtitle";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "set_offset";

    private final String mFileId;
    private final String mSubtitleId;
    private final double mDelaySec;

    public SetSubtitleOffsetTask(String fileId, String subtitleId, double delaySec) {
        mFileId = fileId;
        mSubtitleId = subtitleId;
        mDelaySec = delaySec;
    }

    @Override
    public BaseVo2 doNetworkAction() throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("file_id", mFileId));
        // The subtitle id goes as a JSON string, as in FetchSubtitleOffsetTask.
        params.add(new BasicKeyValuePair("subtitle_id", gson.toJson(mSubtitleId)));
        params.add(new BasicKeyValuePair("offset", String.valueOf(Math.round(mDelaySec * -1000))));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Parsed with the error type spelled out, so getError() yields an ErrorCodeVo2.
            // Returned without a success check; the caller reads the error.
            return gson.fromJson(reader, new TypeToken<BaseVo2<ErrorCodeVo2>>() {
            }.getType());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
