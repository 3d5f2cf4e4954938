/*
 * Deletes a recording schedule through the DTV schedule API, choosing the delete or delete_repeat
 * method from a flag, and returns the parsed BaseVo reply. The tuner, channel and start time go
 * out as parameters, the method name is picked inside doNetworkAction, and the UTF-8 JSON response
 * is read through a reader that is closed after parsing.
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

public class DeleteScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    /**
     * No method constant is defined, because the method is chosen on each run from mIsRepeat.
     */
    private static final String API_NAME                = "SYNO.DTV.Schedule";

    private final String mTunerId;
    private final String mChannelId;
    private final String mStartTime;
    /**
     * Picks the API method and is not itself sent as a parameter.
     */
    private final boolean mIsRepeat;

    public DeleteScheduleTask(String tunerId, String channelId, String startTime, boolean isRepeat) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mStartTime = startTime;
        mIsRepeat = isRepeat;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // The channel goes under "channel_id" here, while the create tasks send the channel as
        // "id".
        params.add(new BasicKeyValuePair("channel_id", mChannelId));
        // The entry is identified to the server by its start time, sent under the key "id".
        params.add(new BasicKeyValuePair("id", mStartTime));

        // An mIsRepeat of true sends delete_repeat; false sends delete.
        String method = mIsRepeat ? "delete_repeat" : "delete";

        WebAPIRequest apiRequest = new WebAPIRequest();
        apiRequest.setApiName(API_NAME).setApiMethod(method).setApiVersion(API_VERSION);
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
