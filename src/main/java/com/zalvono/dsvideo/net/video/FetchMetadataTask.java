/*
 * Requests the metadata values of one category, such as YEAR, for a video type from the metadata
 * API (version 1), optionally limited to one library. The lowercased category name also serves as
 * the sort key. YEAR is sorted descending and every other category ascending. TV shows are queried
 * under the episode type, and the JSON reply is returned as a MetadataVo.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchMetadataTask extends NetworkTask<Void, Void, MetadataVo> {

    private static final String API_NAME = "SYNO.VideoStation.Metadata";
    private static final String API_METHOD = "list";
    private static final int API_VERSION = 1;

    private final String mLibraryId;
    /**
     * Not final because doNetworkAction may rewrite TVSHOW to TVSHOW_EPISODE; once rewritten, it
     * stays that way for any later call on the same task.
     */
    private Common.VideoType mVideoType;
    private final Common.VideoCategory mVideoCategory;

    public FetchMetadataTask(Common.VideoType videoType, Common.VideoCategory videoCategory, String libraryId) {
        mVideoType = videoType;
        mVideoCategory = videoCategory;
        mLibraryId = libraryId;
    }

    @Override
    protected MetadataVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> data = new ArrayList<>();
        String sortDirection = mVideoCategory == Common.VideoCategory.YEAR ?
                                "desc" : "asc";

        // TV show metadata is requested with the episode type
        if (mVideoType == Common.VideoType.TVSHOW) {
            mVideoType = Common.VideoType.TVSHOW_EPISODE;
        }

        // A null library id leaves the parameter out instead of sending it.
        if (mLibraryId != null) {
            data.add(new BasicKeyValuePair("library_id", mLibraryId));
        }

        // type uses the enum's toString() unchanged, whereas category and sort_by are lowercased.
        data.add(new BasicKeyValuePair("type", mVideoType.toString()));
        // Locale.ENGLISH keeps the lowercasing the same on devices whose default locale has
        // different case rules, such as the Turkish dotted and dotless i.
        data.add(new BasicKeyValuePair("category", mVideoCategory.toString().toLowerCase(Locale.ENGLISH)));
        data.add(new BasicKeyValuePair("sort_by", mVideoCategory.toString().toLowerCase(Locale.ENGLISH)));
        data.add(new BasicKeyValuePair("sort_direction", sortDirection));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(data);

        InputStream inStream = null;
        JsonReader jr = null;

        try {
            inStream = request.doRequest(API_NAME);
            jr = new JsonReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
            Gson gson = new Gson();
            MetadataVo vo = gson.fromJson(jr, MetadataVo.class);
            return vo;
        }
        finally {
            // Releases the reader and stream after parsing or on failure; jr remains null if
            // doRequest threw.
            if (jr != null) {
                jr.close();
            }
        }
    }
}
