/*
 * Asks the SYNO.DTV.Controller getchannel method which channel one tuner is set to and parses the
 * reply into a StreamChannelVo. The tuner id is fixed at construction. doNetworkAction sends it as
 * the only form field, runs the WebAPIRequest and reads the JSON stream with Gson.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.StreamChannelVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GetStreamChannelTask extends NetworkTask<Void, Void, StreamChannelVo> {
    private static final String API_NAME = "SYNO.DTV.Controller";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "getchannel";

    private final String mTunerId;

    /**
     * The id is kept as given, with no null check.
     */
    public GetStreamChannelTask(String tunerId) {
        this.mTunerId = tunerId;
    }

    @Override
    public StreamChannelVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        // The tuner is the only parameter; the request has no paging or channel fields.
        formData.add(new BasicKeyValuePair("tuner", mTunerId));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The body is parsed as UTF-8 JSON straight into StreamChannelVo.
            return new Gson().fromJson(reader, StreamChannelVo.class);
        }
        finally {
            // The finally block closes the reader and its stream whether parsing succeeds or
            // throws.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
