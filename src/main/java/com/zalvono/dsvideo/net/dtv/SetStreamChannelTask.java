/*
 * Sends one setchannel call to the DTV controller web API, asking the given tuner to switch to the
 * given channel, and returns the JSON reply parsed as an AudioTrackVo. The constructor stores both
 * ids. doNetworkAction then builds the request parameters, runs the request and reads the response
 * stream through Gson. It closes the reader in a finally block.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SetStreamChannelTask extends NetworkTask<Void, Void, AudioTrackVo> {
    private static final String API_NAME = "SYNO.DTV.Controller";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "setchannel";

    private final String mTunerId;
    private final String mChannelId;

    public SetStreamChannelTask(String tunerId, String channelId) {
        mTunerId = tunerId;
        mChannelId = channelId;
    }

    @Override
    public AudioTrackVo doNetworkAction() throws IOException {
        // Both ids are sent exactly as given; this method does not check for null or empty values.
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        params.add(new BasicKeyValuePair("id", mChannelId));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream content = null;
        JsonReader jsonReader = null;
        try {
            content = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(
                    new InputStreamReader(content, StandardCharsets.UTF_8));

            Gson gson = new Gson();
            // Gson binds JSON fields to AudioTrackVo fields by name, and fields absent from the
            // reply are left unset.
            return gson.fromJson(jsonReader, AudioTrackVo.class);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the response stream
            // under it. If doRequest throws, jsonReader is still null and nothing is closed here.
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
