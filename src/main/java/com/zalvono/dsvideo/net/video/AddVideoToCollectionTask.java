/*
 * Adds one video to an existing collection by calling the addvideo method, version 1, of
 * SYNO.VideoStation.Collection. The constructor only stores the three identifiers, and nothing is
 * sent until doNetworkAction runs. That method turns the identifiers into request parameters,
 * sends them through WebAPIRequest, binds the JSON reply to a BaseVo with Gson and returns it.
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

public class AddVideoToCollectionTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "addvideo";

    private final String mCollectionId;
    private final String mVideoType;
    private final String mVideoId;

    public AddVideoToCollectionTask(String collectionId, String videoType, String videoId) {
        mCollectionId = collectionId;
        mVideoType = videoType;
        mVideoId = videoId;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        // The keys are the names the server reads: id carries the collection identifier, and
        // video_type plus video_id select the video.
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicKeyValuePair("id", mCollectionId));
        pairs.add(new BasicKeyValuePair("video_type", mVideoType));
        pairs.add(new BasicKeyValuePair("video_id", mVideoId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        InputStream responseInput = null;
        JsonReader reader = null;
        BaseVo responseVo;
        try {
            responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            // Gson matches JSON fields to BaseVo fields by name, so reply fields that BaseVo lacks
            // are skipped.
            responseVo = new Gson().fromJson(reader, BaseVo.class);
        } finally {
            // reader is still null if doRequest throws. Closing the JsonReader also closes the
            // InputStreamReader and the response stream under it.
            if (reader != null) {
                reader.close();
            }
        }
        return responseVo;
    }
}
