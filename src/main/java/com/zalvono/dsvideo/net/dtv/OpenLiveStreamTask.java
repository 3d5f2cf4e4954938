/*
 * Opens a live stream on one tuner through the SYNO.DTV.Streaming open method and parses the reply
 * into a LiveStreamVo. The constructor takes the tuner, an accepted format and an optional
 * profile. doNetworkAction sends these as form pairs, runs a WebAPIRequest and decodes the JSON
 * response stream.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpenLiveStreamTask extends NetworkTask<Void, Void, LiveStreamVo> {
    private static final String API_NAME = "SYNO.DTV.Streaming";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "open";

    private final String mTunerId;
    private final String mFormat;
    private final String mProfile;

    /**
     * The arguments are stored unchanged. Only the profile is treated as optional later on.
     */
    public OpenLiveStreamTask(String tunerId, String format, String profile) {
        mTunerId = tunerId;
        mFormat = format;
        mProfile = profile;
    }

    @Override
    public LiveStreamVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        // accept_format is always added, even when mFormat is null, while profile is guarded
        // below.
        formData.add(new BasicKeyValuePair("accept_format", mFormat));
        // With a null profile, the form carries only tuner and accept_format.
        if (mProfile != null) {
            formData.add(new BasicKeyValuePair("profile", mProfile));
        }

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The response is decoded as UTF-8 and mapped onto LiveStreamVo.
            return new Gson().fromJson(reader, LiveStreamVo.class);
        }
        finally {
            // The reader is null only if doRequest threw. Otherwise closing it releases the stream
            // on both success and failure.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
