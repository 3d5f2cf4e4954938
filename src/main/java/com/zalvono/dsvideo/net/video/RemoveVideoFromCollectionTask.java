/*
 * Sends one deletevideo call naming a collection and a video, the video given by its type and its
 * id, and returns the parsed reply. The three strings go to the server unchanged; the task does no
 * validation and does not look at the reply's success flag before returning it.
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
 * Removes one video from a collection through version 1 of the collection API, the counterpart of
 * AddVideoToCollectionTask, and returns the server's reply parsed as a BaseVo.
 */
public class RemoveVideoFromCollectionTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "deletevideo";

    /**
     * Goes in the field named id; the video's own id has a separate field.
     */
    private final String mCollectionId;
    /**
     * Sent next to video_id, so the pair of type and id, not the id alone, names the video.
     */
    private final String mVideoType;
    private final String mVideoId;

    public RemoveVideoFromCollectionTask(String collectionId, String videoType, String videoId) {
        mCollectionId = collectionId;
        mVideoType = videoType;
        mVideoId = videoId;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicKeyValuePair("id", mCollectionId));
        pairs.add(new BasicKeyValuePair("video_type", mVideoType));
        pairs.add(new BasicKeyValuePair("video_id", mVideoId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        JsonReader reader = null;
        try {
            InputStream responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            // Parsed without a success check, like the other tasks; the caller reads the error
            // from the BaseVo. A reply whose structure does not match BaseVo makes Gson throw.
            return new Gson().fromJson(reader, BaseVo.class);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the response stream
            // beneath it.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
