/*
 * Sends one Sharing set call that switches a video's public link on or off and returns the parsed
 * reply. It takes the type as a string rather than a VideoType, so nothing here converts or checks
 * it; the id is likewise sent as a plain string. The reader is closed in the finally whether
 * parsing succeeds or throws.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the public share link of one video on or off; FetchVideoShareDataTask reads it back.
 */
public class SetVideoShareStateTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Sharing";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "set";

    private final String mVideoId;
    private final String mVideoType;
    private final boolean mIsShared;

    public SetVideoShareStateTask(String videoId, String videoType, boolean isShared) {
        mVideoId = videoId;
        mVideoType = videoType;
        mIsShared = isShared;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mVideoId));
        // The type is sent exactly as the caller passed it, as in FetchVideoShareDataTask.
        params.add(new BasicKeyValuePair("type", mVideoType));
        // String.valueOf turns the flag into lowercase true or false: true switches the link on,
        // false switches it off.
        params.add(new BasicKeyValuePair("enable", String.valueOf(mIsShared)));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        // Stays null if doRequest throws, so the finally then has nothing to close; once set,
        // closing it also closes the stream beneath it.
        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Returned without a success check; the caller reads the error.
            return new Gson().fromJson(reader, BaseVo.class);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
