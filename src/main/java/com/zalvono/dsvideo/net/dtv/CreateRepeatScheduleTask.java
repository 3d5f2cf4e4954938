/*
 * Creates a repeating recording schedule through the DTV schedule API's create_repeat method and
 * returns the reply as a BaseVo. The seven constructor values are copied into final fields and,
 * when doNetworkAction runs, sent as request parameters, mostly under keys that differ from the
 * field names. The response is read as UTF-8 JSON, and its reader is closed after parsing.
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

public class CreateRepeatScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Schedule";
    private static final String API_METHOD              = "create_repeat";

    private final String mTunerId;
    private final String mChannelId;
    /**
     * The start day, end day, start time and weekday status are all plain strings passed through
     * unchanged, so the caller must supply them in whatever form the server expects.
     */
    private final String mEndDay;
    /**
     * Sent as text under "isweekly"; it does not change which API method is called.
     */
    private final boolean mIsWeekly;
    private final String mStartDay;
    private final String mStartTime;
    private final String mWeekdayStatus;

    public CreateRepeatScheduleTask(String tunerId, String channelId, String endDay, boolean isWeekly, String startDay, String startTime, String weekdayStatus) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mEndDay = endDay;
        mIsWeekly = isWeekly;
        mStartDay = startDay;
        mStartTime = startTime;
        mWeekdayStatus = weekdayStatus;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        // The channel id travels under the key "id", not "channel_id".
        params.add(new BasicKeyValuePair("id", mChannelId));
        // The field names and the keys differ: mEndDay goes out as "end_date" and mStartDay as
        // "start_date".
        params.add(new BasicKeyValuePair("end_date", mEndDay));
        // String.valueOf turns the flag into "true" or "false".
        params.add(new BasicKeyValuePair("isweekly", String.valueOf(mIsWeekly)));
        params.add(new BasicKeyValuePair("start_date", mStartDay));
        params.add(new BasicKeyValuePair("start_time", mStartTime));
        params.add(new BasicKeyValuePair("weekdaystatus", mWeekdayStatus));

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
