/*
 * Fetches the tuner list from the SYNO.DTV.Tuner list method and parses the reply into a
 * TunerListVo. The task takes no arguments. doNetworkAction always sends the same form of paging
 * values plus an additional field, runs a WebAPIRequest and decodes the JSON response stream.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchTunerListTask extends NetworkTask<Void, Void, TunerListVo> {
    private static final String API_NAME = "SYNO.DTV.Tuner";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "list";

    /**
     * There is nothing to capture, so every instance sends an identical request.
     */
    public FetchTunerListTask() {
    }

    @Override
    public TunerListVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("offset", "0"));
        formData.add(new BasicKeyValuePair("limit", "-1"));
        // Besides paging, the request names channel_status in its additional field. This is the
        // only list task here that sends one.
        formData.add(new BasicKeyValuePair("additional", "channel_status"));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The response is decoded as UTF-8 and mapped directly onto TunerListVo.
            return new Gson().fromJson(reader, TunerListVo.class);
        }
        finally {
            // Closing the reader releases the stream even if parsing throws.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
