/*
 * Lists one page of a folder's contents in a video library, always sorted by title ascending.
 * Version 2 of the folder API is used whenever the server reports it. Only in that case are
 * watched ratio, backdrop and poster times, and preview videos requested. The JSON reply is
 * returned as a FolderContentVo without checking its success flag.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchFolderContentTask extends NetworkTask<Void, Void, FolderContentVo> {

    private static final String API_NAME = "SYNO.VideoStation.Folder";
    private static final String API_METHOD = "list";

    private final String mFolderId;
    private final String mLibraryId;
    private final String mType;
    private final int mOffset;
    private final int mLimit;

    public FetchFolderContentTask(String folderId, String libraryId, String type, int offset, int limit) {
        mFolderId = folderId;
        mLibraryId = libraryId;
        mType = type;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public FolderContentVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> data = new ArrayList<>();

        // The library id is optional: when it is null, the parameter is left out instead of being
        // sent.
        if (mLibraryId != null) {
            data.add(new BasicKeyValuePair("library_id", mLibraryId));
        }
        data.add(new BasicKeyValuePair("offset", String.valueOf(mOffset)));
        data.add(new BasicKeyValuePair("limit", String.valueOf(mLimit)));
        data.add(new BasicKeyValuePair("sort_by", "title"));
        data.add(new BasicKeyValuePair("sort_direction", "asc"));
        data.add(new BasicKeyValuePair("id", mFolderId));
        data.add(new BasicKeyValuePair("type", mType));

        // A reported maximum of 2 or more selects 2, otherwise 1; an IOException from the version
        // lookup is not caught and ends the task.
        int apiVersion = 1;
        if (ConnectionManager.getApiMaxVersion(API_NAME) >= 2) {
            apiVersion = 2;
        }

        if (apiVersion == 2) {
            String[] additional = new String[]{  "watched_ratio",
                                                "backdrop_mtime",
                                                "poster_mtime"};
            // Encoded as one JSON array string, ["watched_ratio","backdrop_mtime","poster_mtime"].
            data.add(new BasicKeyValuePair("additional", (new Gson()).toJson(additional)));
            // preview_video is sent as "4"; version 1 requests carry neither this field nor the
            // additional field.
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
            return (new Gson()).fromJson(reader, FolderContentVo.class);
        }
        finally {
            // Closes the reader and its underlying stream after parsing or on failure; it is
            // skipped when doRequest threw before the reader existed.
            if (reader != null)
                reader.close();
        }
    }
}
