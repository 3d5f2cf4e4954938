/*
 * Fetches a subtitle by calling the download method, version 3, of SYNO.VideoStation.Subtitle with
 * a file id, a plugin id and a download id. It is the only task among these that uses API version
 * 3. The constructor just stores the three strings. doNetworkAction sends them, binds the JSON
 * reply to a DownloadedSubtitleVo and returns that object.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.DownloadedSubtitleVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DownloadSubtitleTask extends NetworkTask<Void, Void, DownloadedSubtitleVo> {
    private static final String API_NAME = "SYNO.VideoStation.Subtitle";
    private static final int API_VERSION = 3;
    private static final String API_METHOD = "download";

    private final String mFileId;
    private final String mPluginId;
    private final String mDownloadId;

    public DownloadSubtitleTask(String fileId, String pluginId, String downloadId) {
        mFileId = fileId;
        mPluginId = pluginId;
        mDownloadId = downloadId;
    }

    @Override
    public DownloadedSubtitleVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> pairs = new ArrayList<>();
        // All three values are sent exactly as given under the keys id, plugin_id and download_id,
        // with no checks in this class.
        pairs.add(new BasicKeyValuePair("id", mFileId));
        pairs.add(new BasicKeyValuePair("plugin_id", mPluginId));
        pairs.add(new BasicKeyValuePair("download_id", mDownloadId));


        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME)
                .setApiMethod(API_METHOD)
                .setApiVersion(API_VERSION);
        request.putParams(pairs);
        InputStream responseInput = null;
        JsonReader reader = null;
        DownloadedSubtitleVo responseVo;
        try {
            responseInput = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(responseInput, StandardCharsets.UTF_8));
            // The reply is bound to DownloadedSubtitleVo rather than BaseVo, so whatever the
            // download returns reaches the caller through that object's fields.
            responseVo = new Gson().fromJson(reader, DownloadedSubtitleVo.class);
        } finally {
            if (reader != null) {
                // reader is null only when doRequest threw. Closing it also closes the response
                // stream.
                reader.close();
            }
        }
        return responseVo;
    }
}
