/*
 * Creates a one-off recording schedule for a channel on a tuner through the DTV schedule API's
 * create method, and returns the parsed BaseVo reply. The three constructor values become the
 * tuner, id and start_time parameters, and the response is decoded as UTF-8 JSON through a reader
 * that is closed after parsing.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CreateScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Schedule";
    private static final String API_METHOD              = "create";

    /**
     * These fields are package-private and not final, so code in the same package can still change
     * them between construction and doNetworkAction.
     */
    String mTunerId;
    String mChannelId;
    String mStartTime;

    public CreateScheduleTask(String tunerId, String channelId, String startTime) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mStartTime = startTime;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // The channel id is sent under the key "id", which matches the other create tasks in this
        // package.
        params.add(new BasicKeyValuePair("id", mChannelId));
        params.add(new BasicKeyValuePair("start_time", mStartTime));

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        apiRequest.putParams(params);

        InputStream response = null;
        JsonReader jsonReader = null;
        try {
            response = apiRequest.doRequest(API_NAME);
            jsonReader = new JsonReader(new InputStreamReader(response, StandardCharsets.UTF_8));

            return new Gson().fromJson(jsonReader, BaseVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }
}
