package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.model.vo.prarms.FileParam;
import com.zalvono.dsvideo.model.vo.prarms.HlsParam;
import com.zalvono.dsvideo.model.vo.prarms.HlsRemuxParam;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.StreamInfoVo2;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a stream of one file through SYNO.VideoStation2.Streaming version 1. The format names one
 * form field ("hls", "hls_remux" or "raw") that holds the JSON settings for it; the file goes in
 * "file" and a parental-control PIN, when one was entered, in "pin".
 */
public class OpenStreamTask2 extends NetworkTask<Void, Void, StreamInfoVo2> {
    private static final String API_NAME = "SYNO.VideoStation2.Streaming";
    private static final String API_METHOD = "open";
    private static final int API_VERSION = 1;

    /**
     * The device name a cast stream is opened for.
     */
    private static final String CAST_DEVICE = "chromecast";

    private final String mFileId;
    private final String mFormat;
    private final String mProfile;
    private final String mAudioTrackId;
    private final boolean mIsCast;
    private final boolean mForceOpenVte;
    private final boolean mAc3PassThrough;

    /**
     * Same arguments as OpenStreamTask. fileId, and audioTrackId when given, must be integers.
     */
    public OpenStreamTask2(String fileId, String format, String profile, String audioTrackId,
                           boolean isCast, boolean forceOpenVte, boolean ac3PassThrough) {
        mFileId = fileId;
        mFormat = format;
        mProfile = profile;
        mAudioTrackId = audioTrackId;
        mIsCast = isCast;
        mForceOpenVte = forceOpenVte;
        mAc3PassThrough = ac3PassThrough;
    }

    @Override
    public StreamInfoVo2 doNetworkAction() throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        if ("hls".equals(mFormat)) {
            HlsParam hlsParam = new HlsParam();
            hlsParam.setProfile(mProfile);
            hlsParam.setForceOpenVte(mForceOpenVte);
            if (mAudioTrackId != null) {
                hlsParam.setAudioTrack(Integer.valueOf(mAudioTrackId));
            }
            if (mAc3PassThrough) {
                hlsParam.setAudioFormat("ac3_copy");
            }
            if (mIsCast) {
                hlsParam.setDevice(CAST_DEVICE);
            }
            params.add(new BasicKeyValuePair(mFormat, gson.toJson(hlsParam)));
        } else if ("hls_remux".equals(mFormat)) {
            HlsRemuxParam hlsRemuxParam = new HlsRemuxParam();
            if (mAudioTrackId != null) {
                hlsRemuxParam.setAudioTrack(Integer.valueOf(mAudioTrackId));
            }
            if (mAc3PassThrough) {
                hlsRemuxParam.setAudioFormat("ac3_copy");
            }
            if (mIsCast) {
                hlsRemuxParam.setDevice(CAST_DEVICE);
            }
            params.add(new BasicKeyValuePair(mFormat, gson.toJson(hlsRemuxParam)));
        } else {
            params.add(new BasicKeyValuePair("raw", "{}"));
        }
        params.add(new BasicKeyValuePair("file", gson.toJson(new FileParam(Integer.valueOf(mFileId)))));
        if (!Common.getParentalPinCode().isEmpty()) {
            // Sent as a JSON string, e.g. pin 1234 as "1234", as PlaybackPlayTask2 does.
            params.add(new BasicKeyValuePair("pin", Utils.getJsonString(Common.getParentalPinCode())));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Returned without a success check; the caller reads the error and any codec details.
            return gson.fromJson(reader, StreamInfoVo2.class);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
