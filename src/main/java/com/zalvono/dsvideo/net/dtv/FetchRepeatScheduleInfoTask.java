/*
 * Requests the stored settings of one repeating schedule from the SYNO.DTV.Schedule method
 * getinfo_repeat and parses them into a RepeatScheduleInfoVo. The schedule is identified by the
 * tuner, id and start time captured at construction. doNetworkAction sends those three as form
 * pairs through a WebAPIRequest and decodes the JSON reply.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.RepeatScheduleInfoVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchRepeatScheduleInfoTask extends NetworkTask<Void, Void, RepeatScheduleInfoVo> {
    private static final String API_NAME = "SYNO.DTV.Schedule";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "getinfo_repeat";

    private final String mTunerId;
    private final String mChannelId;
    private final String mStartTime;

    /**
     * The programId argument is stored in mChannelId and sent as the id field, matching the
     * parameter EditRepeatScheduleTask sends under the same name.
     */
    public FetchRepeatScheduleInfoTask(String tunerId, String programId, String startTime) {
        mTunerId = tunerId;
        mChannelId = programId;
        mStartTime = startTime;
    }

    @Override
    public RepeatScheduleInfoVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        formData.add(new BasicKeyValuePair("id", mChannelId));
        // The start time string is forwarded unchanged; its format is not checked here.
        formData.add(new BasicKeyValuePair("start_time", mStartTime));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, RepeatScheduleInfoVo.class);
        }
        finally {
            // Closing the reader closes the wrapped stream on both the success and the exception
            // paths.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
