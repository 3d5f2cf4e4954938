/*
 * Runs a keyword search for videos of one type, optionally limited to a library and a collection,
 * and converts a successful reply into VideoItems. The API name comes from
 * VideoStationAPI.getApiNameByVideoType, so one task serves every video type. The same name is
 * used both to build and to send the request. A reply with success false becomes a WebApiException
 * carrying its error code.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchSearchVideoListTask extends NetworkTask<Void, Void, VideoItems> {
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "search";

    private Common.VideoType mVideoType;
    private String mLibraryId;
    private String mKeyword;
    private String mCollectionId;
    private int mOffset;
    private int mLimit;

    public FetchSearchVideoListTask(Common.VideoType type, String librarytId, String keyword, String collectionId, int offset, int limit) {
        mVideoType = type;
        mLibraryId = librarytId;
        mKeyword = keyword;
        mCollectionId = collectionId;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public VideoItems doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();

        // Keyword is JSON-escaped so quotes in it cannot break the keywords object
        String quotedKeyword = new Gson().toJson(mKeyword);
        // Recordings put the keyword under title and channel_name; every other type puts it under
        // actor, director, writer and title. For the keyword ab, the recording case sends
        // {"title":"ab", "channel_name":"ab"}.
        if (mVideoType == Common.VideoType.TV_RECORD) {
            String keywords = String.format("{\"title\":%s, \"channel_name\":%s}",
                    quotedKeyword, quotedKeyword);
            params.add(new BasicKeyValuePair("keywords", keywords));
        } else {
            String keywords = String.format("{\"actor\":%s, \"director\":%s, \"writer\":%s, \"title\":%s}",
                    quotedKeyword, quotedKeyword, quotedKeyword, quotedKeyword);
            params.add(new BasicKeyValuePair("keywords", keywords));
        }

        // A null library or collection leaves its parameter out; the collection id is sent under
        // the key "id".
        if (mLibraryId != null)
            params.add(new BasicKeyValuePair("library_id", mLibraryId));
        if (mCollectionId != null)
            params.add(new BasicKeyValuePair("id", mCollectionId));
        params.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        // Sent as the bare string genre, not as a JSON array as in the recording task.
        String jsonAdditional = "genre";
        params.add(new BasicKeyValuePair("additional", jsonAdditional));

        String apiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(apiName)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(params);

        JsonReader jr = null;
        try {
            InputStream in = request.doRequest(apiName);
            jr = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            VideoListV1Vo videoListVo = new Gson().fromJson(jr, VideoListV1Vo.class);
            // Checked before converting, so callers get either the items or a WebApiException.
            if (!videoListVo.getSuccess()) {
                throw new WebApiException(videoListVo.getError().getCode());
            }
            return VideoItems.createFromVideoListV1Vo(videoListVo);
        } finally {
            if (jr != null) {
                jr.close();
            }
        }
    }
}
