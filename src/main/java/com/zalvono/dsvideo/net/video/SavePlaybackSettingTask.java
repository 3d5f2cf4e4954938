package com.zalvono.dsvideo.net.video;

import android.text.TextUtils;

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
 * Saves the audio track and subtitle chosen for one file, which FetchPlaybackSettingTask returns
 * the next time.
 */
public class SavePlaybackSettingTask extends NetworkTask<Void, Void, BaseVo2> {
    private static final String API_NAME = "SYNO.VideoStation2.File";
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "set_playback_setting";

    private final String mFileId;
    private final String mAudioTrackId;
    private final String mSubtitleId;

    public SavePlaybackSettingTask(String fileId, String audioTrackId, String subtitleId) {
        mFileId = fileId;
        mAudioTrackId = audioTrackId;
        mSubtitleId = subtitleId;
    }

    @Override
    public BaseVo2 doNetworkAction() throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mFileId));
        // No audio track leaves the field out, so the server keeps the one it has.
        if (!TextUtils.isEmpty(mAudioTrackId)) {
            params.add(new BasicKeyValuePair("audio_track", mAudioTrackId));
        }
        // The subtitle id goes as a JSON string; none is sent as "", which turns subtitles off.
        params.add(new BasicKeyValuePair("subtitle_id", gson.toJson(TextUtils.isEmpty(mSubtitleId) ? "" : mSubtitleId)));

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
