/*
 * Requests the sharing data of one video from the Sharing API, using method get at version 1, and
 * returns the parsed VideoShareDataVo. Unlike the list and info tasks, it does not check the
 * reply's success flag. A failure reply therefore comes back as a value object rather than an
 * exception, and the caller has to look at it.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoShareDataVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchVideoShareDataTask extends NetworkTask<Void, Void, VideoShareDataVo> {
    private final static String API_NAME        = "SYNO.VideoStation.Sharing";
    private final static String API_METHOD      = "get";
    private final static int    API_VERSION     = 1;

    private final String mVideoId;
    /**
     * The type is passed through as a plain string, not as the VideoType enum used by the other
     * tasks, so the caller supplies the exact value the API receives.
     */
    private final String mVideoType;


    public FetchVideoShareDataTask(String videoId, String videoType) {
        mVideoId = videoId;
        mVideoType = videoType;
    }

    @Override
    public VideoShareDataVo doNetworkAction() throws IOException {
        WebAPIRequest webAPIRequest = null;

        List<BasicKeyValuePair> nameValues = new ArrayList<>();
        // Only these two parameters are sent; the API name, method and version are fixed
        // constants.
        nameValues.add(new BasicKeyValuePair("id", mVideoId));
        nameValues.add(new BasicKeyValuePair("type", mVideoType));

        webAPIRequest = new WebAPIRequest();
        webAPIRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        webAPIRequest.putParams(nameValues);

        JsonReader reader = null;
        try {
            InputStream resultStream = webAPIRequest.doRequest(API_NAME);
            // The reply is read as UTF-8 regardless of any charset the response may declare.
            reader = new JsonReader(new InputStreamReader(resultStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            VideoShareDataVo vo = gson.fromJson(reader, VideoShareDataVo.class);
            return vo;
        } finally {
            // reader stays null if doRequest throws, so only an opened reader is closed.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
