/*
 * Fetches the list of video libraries and parses it as a LibraryListVo. It uses version 2 of the
 * library API when the server supports it and version 1 otherwise. No constructor state is needed:
 * a version 2 request has no parameters, while a version 1 request asks for the first 1000
 * entries.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchLibraryListTask extends NetworkTask<Void, Void, LibraryListVo> {
    private static final String API_NAME = "SYNO.VideoStation.Library";
    private static final String API_METHOD = "list";

    @Override
    public LibraryListVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> data = new ArrayList<>();

        // Example: a reported maximum of 3 gives 2 and a maximum of 1 gives 1; an IOException from
        // the lookup propagates out of the task.
        int apiVersion = ConnectionManager.getApiMaxVersion(API_NAME) >= 2 ? 2 : 1;
        // Version 1 takes explicit offset and limit params
        if (apiVersion == 1) {
            data.add(new BasicKeyValuePair("offset", String.valueOf(0)));
            // With version 1, libraries beyond the first 1000 are not requested by this task.
            data.add(new BasicKeyValuePair("limit", String.valueOf(1000)));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(apiVersion);
        request.putParams(data);

        InputStream is = null;
        JsonReader reader = null;
        try {
            is = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            return (new Gson()).fromJson(reader, LibraryListVo.class);
        }
        finally {
            // Closes the reader and its stream on both the success and the exception path.
            if (reader != null)
                reader.close();
        }
    }

}
