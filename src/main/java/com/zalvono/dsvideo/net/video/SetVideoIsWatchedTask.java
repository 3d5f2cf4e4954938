/*
 * Sends one set_watched call for a single video and returns the server's reply as parsed JSON. The
 * API name is chosen from the video type when the call runs, so one task covers whichever types
 * VideoStationAPI maps to a name. The id and the flag are the only parameters.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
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
 * Marks one video watched or unwatched through the list API of its type, version 2. The id goes
 * as a JSON array, e.g. ["42"].
 */
public class SetVideoIsWatchedTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION = 2;
    private static final String API_METHOD = "set_watched";

    private final Common.VideoType mType;
    private final String mVideoId;
    private final boolean mIsWatched;

    public SetVideoIsWatchedTask(Common.VideoType type, String videoId, boolean isWatched) {
        mType = type;
        mVideoId = videoId;
        mIsWatched = isWatched;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        // The array holds exactly one id, so one call marks one video; unlike the rating and share
        // calls, this API takes the id inside a list rather than as a bare string.
        params.add(new BasicKeyValuePair("id", gson.toJson(new String[]{mVideoId})));
        // String.valueOf on a boolean gives lowercase true or false.
        params.add(new BasicKeyValuePair("watched", String.valueOf(mIsWatched)));

        WebAPIRequest request = new WebAPIRequest();
        // Kept in a local because doRequest takes the same name again below, and the two must
        // match.
        String apiName = VideoStationAPI.getApiNameByVideoType(mType);
        request.setApiName(apiName)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        // Declared outside the try so the finally can reach it; if doRequest throws, it is still
        // null and nothing is closed here. Closing it also closes the reader and stream it wraps.
        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(apiName);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Returned without a success check; the caller reads the error.
            return gson.fromJson(reader, BaseVo.class);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
