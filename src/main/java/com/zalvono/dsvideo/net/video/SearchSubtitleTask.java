/*
 * Sends one search call to version 3 of the subtitle API, with the file id as its only parameter,
 * and parses the reply into a SubtitleSearchResultVo, which the caller checks for an error. The
 * request is built, sent and read within doNetworkAction, and the reader is closed in the finally
 * block whether parsing succeeds or throws.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.SubtitleSearchResultVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server to search the subtitle sources for one video file; DownloadSubtitleTask then
 * fetches a chosen hit.
 */
public class SearchSubtitleTask extends NetworkTask<Void, Void, SubtitleSearchResultVo> {
    private static final String API_NAME = "SYNO.VideoStation.Subtitle";
    /**
     * Fixed at 3. The server's API table is not consulted, unlike the version choice in
     * OpenStreamTask.
     */
    private static final int API_VERSION = 3;
    private static final String API_METHOD = "search";

    private final String mFileId;

    public SearchSubtitleTask(String fileId) {
        mFileId = fileId;
    }

    @Override
    public SubtitleSearchResultVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", mFileId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        // Declared before the try so finally can close it; it is still null if doRequest throws.
        JsonReader reader = null;
        try {
            InputStream in = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Returned without a success check; the caller reads the error.
            return new Gson().fromJson(reader, SubtitleSearchResultVo.class);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
