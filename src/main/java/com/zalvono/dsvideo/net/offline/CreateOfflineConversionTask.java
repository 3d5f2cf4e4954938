/*
 * Asks the offline conversion web API to create a conversion job for one file with a chosen video
 * profile and an optional audio track, and returns the reply parsed as an IdVo. All three values
 * are fixed at construction. doNetworkAction turns them into request parameters, sends the create
 * request and parses the response. The reader is closed in a finally block whether parsing
 * succeeds or throws.
 */
package com.zalvono.dsvideo.net.offline;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.IdVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CreateOfflineConversionTask extends NetworkTask<Void, Void, IdVo> {
    private static final String API_NAME = "SYNO.VideoStation.OfflineConversion";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "create";

    private final String mFileId;
    private final String mAudioId;
    private final String mProfile;

    public CreateOfflineConversionTask(String fileId, String audioId, String profile) {
        mFileId = fileId;
        mAudioId = audioId;
        mProfile = profile;
    }

    @Override
    public IdVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("file_id", mFileId));
        // TextUtils.isEmpty is true for both null and "", so in either case audio_id is left out
        // of the request instead of being sent blank. For example, fileId "12" with a null audioId
        // sends only file_id=12 and video_profile.
        if(!TextUtils.isEmpty(mAudioId)) {
            params.add(new BasicKeyValuePair("audio_id", mAudioId));
        }
        // video_profile is always added, even when mProfile is null or empty; audio_id is the only
        // optional parameter.
        params.add(new BasicKeyValuePair("video_profile", mProfile));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream content = null;
        JsonReader jsonReader = null;
        try {
            content = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(
                    new InputStreamReader(content, StandardCharsets.UTF_8));

            Gson gson = new Gson();
            // Parsing runs inside the try, so the stream stays open while Gson reads it and is
            // closed only afterwards.
            return gson.fromJson(jsonReader, IdVo.class);
        } finally {
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
