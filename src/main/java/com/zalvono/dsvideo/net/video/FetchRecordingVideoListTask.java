/*
 * Lists the recorded videos of one TV channel or one TV program in a library, one page at a time,
 * and converts the reply into VideoItems. getTitleKey uses the type to choose which key carries
 * the title. The reply is checked for success, and a failure is raised as a WebApiException with
 * the server's error code.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.Video2ListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchRecordingVideoListTask extends NetworkTask<Void, Void, VideoItems> {
    private static final int API_VERSION = 1;
    private static final String API_NAME = "SYNO.VideoStation2.TVRecording";
    private static final String API_METHOD = "list";
    private static final String TITLE_KEY_NAME_CHANNEL = "channel_name";
    private static final String TITLE_KEY_NAME_PROGRAM = "title";

    private final String mTitle;
    /**
     * Type 0 means mTitle holds a channel name and 1 a program title, as mapped by getTitleKey.
     */
    private final int mApiType;
    private final String mLibraryID;
    private final int mOffset;
    private final int mLimit;

    public FetchRecordingVideoListTask(String title, int type, String libraryID, int offset, int limit) {
        mTitle = title;
        mApiType = type;
        mLibraryID = libraryID;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        // The library id is sent as given, not wrapped in brackets as in the metadata task.
        params.add(new BasicKeyValuePair("library_id", mLibraryID));
        // Gson turns the title into a one-element JSON array with quotes and backslashes escaped,
        // so News becomes ["News"].
        String jsonTitle = new Gson().toJson(new String[]{mTitle});
        params.add(new BasicKeyValuePair(getTitleKey(mApiType), jsonTitle));
        params.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        // Requests the watched_ratio field, sent as the JSON array ["watched_ratio"].
        String jsonAdditional = new Gson().toJson(new String[]{"watched_ratio"});
        params.add(new BasicKeyValuePair("additional", jsonAdditional));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Video2ListVo video2ListVo = new Gson().fromJson(jr, Video2ListVo.class);
            // Thrown inside try, so the finally block still closes the reader before the exception
            // leaves.
            if (!video2ListVo.getSuccess()) {
                throw new WebApiException(video2ListVo.getError().getCode());
            }
            return VideoItems.createFromVideo2ListVo(video2ListVo);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }

    /**
     * Maps 0 to "channel_name" and 1 to "title"; any other type gives null, which then becomes the
     * key of the title parameter.
     */
    private String getTitleKey(int type) {
        switch (type) {
            case 0:
                return TITLE_KEY_NAME_CHANNEL;
            case 1:
                return TITLE_KEY_NAME_PROGRAM;
            default:
                return null;
        }
    }
}
