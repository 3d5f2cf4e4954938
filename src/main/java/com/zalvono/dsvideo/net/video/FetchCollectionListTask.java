/*
 * Loads one page of collections from the collection list API, sorted by title ascending. The
 * request version is capped at 3 and lowered to whatever the server reports as its highest for
 * this API. From version 2 up, the request also asks for sharing and filter details and for
 * preview videos. One Gson instance both encodes the additional array and decodes the
 * CollectionListVo reply.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchCollectionListTask extends NetworkTask<Void, Void, CollectionListVo> {
    private static final String API_NAME = "SYNO.VideoStation.Collection";
    private static final String API_METHOD = "list";

    private final int mOffset;
    private final int mLimit;

    public FetchCollectionListTask(int offset, int limit) {
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public CollectionListVo doNetworkAction() throws IOException {
        Gson gson = new Gson();

        List<BasicKeyValuePair> data = new ArrayList<>();
        data.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        data.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));
        data.add(new BasicKeyValuePair("sort_by", "title"));
        data.add(new BasicKeyValuePair("sort_direction", "asc"));

        // The cap that the server's reported maximum can lower but never raise.
        int apiVersion = 3;

        // Use at most version 3, or the server's highest version if lower
        if (WebAPI.getInstance().getApiMaxVersion(API_NAME) < apiVersion) {
            // Example: a reported maximum of 5 leaves 3, a maximum of 2 gives 2, and a maximum of
            // 1 gives 1, so the block below is skipped.
            apiVersion = WebAPI.getInstance().getApiMaxVersion(API_NAME);
        }

        // Version 1 requests carry only the paging and sort parameters; the extra fields below are
        // sent only for version 2 and above.
        if (apiVersion >= 2) {
            String[] additional = new String[]{
                    "sharing_info",
                    "filter_info"
            };
            // Gson turns the array into JSON list text, ["sharing_info","filter_info"], which is
            // sent as a single parameter value.
            data.add(new BasicKeyValuePair("additional", gson.toJson(additional)));
            data.add(new BasicKeyValuePair("preview_video", String.valueOf(4)));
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
            CollectionListVo vo = gson.fromJson(reader, CollectionListVo.class);
            return vo;
        }
        finally {
            if (reader != null)
                reader.close();
        }
    }
}
