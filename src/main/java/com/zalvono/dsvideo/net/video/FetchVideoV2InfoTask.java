/*
 * Fetches the details of one video through the per-type API's getinfo method at a fixed version 2,
 * asking only for watched_ratio as an extra field. It returns the single VideoV2Vo for that video.
 * The reply is read as the list-shaped VideoListV2Vo and the video is taken from its list. The
 * success flag is not checked before the data is read.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common.VideoType;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchVideoV2InfoTask extends NetworkTask<Void, Void, VideoV2Vo> {
    private final static String API_METHOD      = "getinfo";
    private final static int API_VERSION        = 2;

    private final VideoType mVideoType;
    /**
     * This id is sent bare, not wrapped in brackets as in the VS2 info request.
     */
    private final String mId;

    public FetchVideoV2InfoTask(VideoType videoType, String id) {
        mVideoType = videoType;
        mId = id;
    }

    @Override
    public VideoV2Vo doNetworkAction() throws IOException {
        WebAPIRequest webAPIRequest = null;
        /*
         * Prepare the params
         */
        List<BasicKeyValuePair> nameValues = new ArrayList<BasicKeyValuePair>();

        // One id goes in, so the reply's video list is expected to hold that one video.
        nameValues.add(new BasicKeyValuePair("id", mId));

        // The additional value is written directly as a JSON array string, the same form Gson
        // produces for a one-element array in the other tasks.
        nameValues.add(new BasicKeyValuePair("additional", "[\"watched_ratio\"]"));

        webAPIRequest = new WebAPIRequest();
        // The API name comes from the same type mapping the list tasks use; only the method and
        // version differ.
        String apiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
        webAPIRequest.setApiName(apiName).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        webAPIRequest.putParams(nameValues);

        JsonReader reader = null;
        try {
            /*
             * Fetch the JSON result
             */
            InputStream resultStream = webAPIRequest.doRequest(apiName);
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            VideoListV2Vo vo = gson.fromJson(reader, VideoListV2Vo.class);
            // The reply is list-shaped, so the requested video is taken from index 0 of its video
            // list.
            return vo.getData().getVideos().get(0);
        } finally {
            // reader stays null if doRequest throws, so only an opened reader is closed.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
