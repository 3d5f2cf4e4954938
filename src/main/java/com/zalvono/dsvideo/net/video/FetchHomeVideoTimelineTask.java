/*
 * Requests the home-video timeline of one library from the HomeVideo API (method time_line) and
 * returns the parsed TimelineVo. The library id is the only parameter. The version is fixed at 2
 * and is not checked against the server's reported maximum.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.timeline.TimelineVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchHomeVideoTimelineTask extends NetworkTask<Void, Void, TimelineVo> {
    private final static String API_NAME = "SYNO.VideoStation2.HomeVideo";
    private final static String API_METHOD = "time_line";
    private final static int API_VERSION = 2;

    private final String mLibraryId;

    public FetchHomeVideoTimelineTask(String libraryId) {
        mLibraryId = libraryId;
    }

    @Override
    public TimelineVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> data = new ArrayList<>();
        // library_id is added without any condition, whatever mLibraryId holds.
        data.add(new BasicKeyValuePair("library_id", mLibraryId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(data);

        InputStream is = null;
        JsonReader reader = null;
        try {
            is = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            return (new Gson()).fromJson(reader, TimelineVo.class);
        }
        finally {
            // Closes the reader and the stream beneath it whether parsing returns or throws; it
            // stays null if doRequest failed.
            if (reader != null)
                reader.close();
        }
    }
}
