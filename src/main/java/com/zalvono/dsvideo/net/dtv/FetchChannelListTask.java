/*
 * Fetches the channel list for one tuner from the SYNO.DTV.Channel list method and parses the JSON
 * reply into a ChannelListVo. The tuner id is fixed at construction. doNetworkAction builds the
 * form pairs, configures and runs a WebAPIRequest, then decodes the response stream with Gson.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchChannelListTask extends NetworkTask<Void, Void, ChannelListVo> {
    private static final String API_NAME = "SYNO.DTV.Channel";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "list";

    private final String mTunerId;

    /**
     * The id is stored as given; a null value is not rejected here.
     */
    public FetchChannelListTask(String tunedId){
        mTunerId = tunedId;
    }

    @Override
    public ChannelListVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        // Offset and limit are constant strings, so every call requests the same range starting at
        // the first entry. The task keeps no paging state.
        formData.add(new BasicKeyValuePair("offset", "0"));
        formData.add(new BasicKeyValuePair("limit", "-1"));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, ChannelListVo.class);
        }
        finally {
            // Closing the reader also closes the stream from doRequest, whether or not parsing
            // succeeded.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
