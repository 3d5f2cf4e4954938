package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.StreamInfoVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a stream of one file through the first streaming API, version 3 when the server has it,
 * otherwise 1. The reply is parsed as a StreamInfoVo, whose error may carry a sub-code.
 */
public class OpenStreamTask extends NetworkTask<Void, Void, StreamInfoVo> {
    private static final String API_NAME = "SYNO.VideoStation.Streaming";
    private static final String API_METHOD = "open";
    private static final int API_VERSION = 1;
    private static final int API_VERSION_FORCE_OPEN = 3;

    private final String mFileId;
    private final String mFormat;
    private final String mProfile;
    private final String mAudioTrackId;
    private final boolean mForceOpenVte;
    private final boolean mAc3PassThrough;

    /**
     * profile is the transcoding quality (hls only) and audioTrackId the chosen track; either may
     * be null. forceOpenVte opens the stream even while an offline conversion of the file runs.
     * This API has no cast setting, so isCast is not sent.
     */
    public OpenStreamTask(String fileId, String format, String profile, String audioTrackId,
                          boolean isCast, boolean forceOpenVte, boolean ac3PassThrough) {
        mFileId = fileId;
        mFormat = format;
        mProfile = profile;
        mAudioTrackId = audioTrackId;
        mForceOpenVte = forceOpenVte;
        mAc3PassThrough = ac3PassThrough;
    }

    @Override
    public StreamInfoVo doNetworkAction() throws IOException {
        int version = ConnectionManager.getApiMaxVersion(API_NAME) >= API_VERSION_FORCE_OPEN
                ? API_VERSION_FORCE_OPEN : API_VERSION;

        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mFileId));
        params.add(new BasicKeyValuePair("accept_format", mFormat));
        if (mProfile != null) {
            params.add(new BasicKeyValuePair("profile", mProfile));
        }
        if (mAudioTrackId != null) {
            params.add(new BasicKeyValuePair("audio_id", mAudioTrackId));
        }
        // force_open_vte exists only from version 3 on.
        if (version == API_VERSION_FORCE_OPEN) {
            params.add(new BasicKeyValuePair("force_open_vte", String.valueOf(mForceOpenVte)));
        }
        if (mAc3PassThrough) {
            params.add(new BasicKeyValuePair("audio_format", "ac3_copy"));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(version);
        request.putParams(params);

        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Returned without a success check; the caller reads the error and its sub-code.
            return new Gson().fromJson(reader, StreamInfoVo.class);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
