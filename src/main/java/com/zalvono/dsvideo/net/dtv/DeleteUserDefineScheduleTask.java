/*
 * Deletes a user-defined recording schedule through the DTV schedule API's delete_userdefine
 * method and returns the reply parsed into a BaseVo. The constructor values become four request
 * parameters, and the UTF-8 JSON response is read through a reader that is closed after parsing.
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

public class DeleteUserDefineScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Schedule";
    /**
     * The method is fixed, unlike DeleteScheduleTask, which switches between two methods based on
     * the repeat flag.
     */
    private static final String API_METHOD              = "delete_userdefine";

    private final String mTunerId;
    private final String mChannelId;
    private final String mStartTime;
    /**
     * Sent to the server as a parameter rather than used to choose the method.
     */
    private final boolean mIsRepeat;

    public DeleteUserDefineScheduleTask(String tunerId, String channelId, String startTime, boolean isRepeat) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mStartTime = startTime;
        mIsRepeat = isRepeat;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // The channel is sent under "channel_id" and the start time under "id", the same keys
        // DeleteScheduleTask uses.
        params.add(new BasicKeyValuePair("channel_id", mChannelId));
        params.add(new BasicKeyValuePair("id", mStartTime));
        // String.valueOf sends the flag as "true" or "false" under "is_repeat".
        params.add(new BasicKeyValuePair("is_repeat", String.valueOf(mIsRepeat)));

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
