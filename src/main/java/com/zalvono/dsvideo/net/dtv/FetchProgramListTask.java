/*
 * Fetches the program list for one channel on one tuner from the SYNO.DTV.Program list method and
 * parses the reply into a ProgramListVo. The constructor takes the tuner, channel and an optional
 * day. doNetworkAction builds the form, runs a WebAPIRequest and decodes the JSON stream with
 * Gson.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchProgramListTask extends NetworkTask<Void, Void, ProgramListVo> {
    private static final String API_NAME = "SYNO.DTV.Program";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "list";

    private final String mTunerId;
    private final String mChannelId;
    private final String mDay;

    public FetchProgramListTask(String tunerId, String channelId, String day) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mDay = day;
    }

    @Override
    public ProgramListVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        // The day field is sent only when a day was given. With null, the request carries just the
        // tuner, id, start and limit fields.
        if (mDay != null) {
            formData.add(new BasicKeyValuePair("day", mDay));
        }
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        formData.add(new BasicKeyValuePair("id", mChannelId));
        // Unlike the channel and tuner list tasks, this request names its first index start rather
        // than offset. Both start and limit are fixed strings.
        formData.add(new BasicKeyValuePair("start", "0"));
        formData.add(new BasicKeyValuePair("limit", "-1"));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            // The response is read as UTF-8 regardless of the platform default charset.
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, ProgramListVo.class);
        }
        finally {
            // The reader is null only if the request threw first. Otherwise closing it releases
            // the stream even when Gson fails.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
