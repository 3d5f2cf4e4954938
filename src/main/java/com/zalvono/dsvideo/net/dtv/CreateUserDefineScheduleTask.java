/*
 * Creates a user-defined recording schedule through the DTV schedule API's create_userdefine
 * method and returns the reply as a BaseVo. The eleven constructor values are copied into final
 * fields and then sent as twelve request parameters, because the repeat flag goes out under two
 * keys. The response is parsed from UTF-8 JSON through a reader that is closed before returning.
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

public class CreateUserDefineScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final int API_VERSION                = 1;
    private static final String API_NAME                = "SYNO.DTV.Schedule";
    private static final String API_METHOD              = "create_userdefine";

    private final String mTunerId;
    private final String mChannelId;
    private final String mChannelName;
    private final String mTitle;
    private final String mDescription;
    private final String mStartTime;
    private final String mStartDate;
    /**
     * The duration is kept as a string and passed on unchanged, so its unit and format are
     * whatever the caller gives.
     */
    private final String mDuration;
    private final boolean mIsRepeat;
    private final String mWeekdayStatus;
    private final String mEndDate;

    /**
     * The constructor takes many adjacent String arguments, so swapping two of them, such as
     * startTime and startDate, still compiles and sends wrong values.
     */
    public CreateUserDefineScheduleTask(String tunerId, String channelId, String channelName, String title, String description, String startTime, String startDate, String duration, boolean isRepeat, String weekdayStatus, String endDate) {
        mTunerId = tunerId;
        mChannelId = channelId;
        mChannelName = channelName;
        mTitle = title;
        mDescription = description;
        mStartTime = startTime;
        mStartDate = startDate;
        mDuration = duration;
        mIsRepeat = isRepeat;
        mWeekdayStatus = weekdayStatus;
        mEndDate = endDate;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();

        // Each parameter is added without a null check; whatever the constructor received is sent
        // under its key.
        params.add(new BasicKeyValuePair("tuner", mTunerId));
        params.add(new BasicKeyValuePair("id", mChannelId));
        params.add(new BasicKeyValuePair("channel_name", mChannelName));
        params.add(new BasicKeyValuePair("title", mTitle));
        params.add(new BasicKeyValuePair("description", mDescription));
        params.add(new BasicKeyValuePair("start_time", mStartTime));
        params.add(new BasicKeyValuePair("start_date", mStartDate));
        params.add(new BasicKeyValuePair("duration", mDuration));
        // The same flag is sent twice: an isRepeat of true produces both is_repeat=true and
        // isweekly=true.
        params.add(new BasicKeyValuePair("is_repeat", String.valueOf(mIsRepeat)));
        params.add(new BasicKeyValuePair("isweekly", String.valueOf(mIsRepeat)));
        // The weekday status and end date are added even when mIsRepeat is false.
        params.add(new BasicKeyValuePair("weekdaystatus", mWeekdayStatus));
        params.add(new BasicKeyValuePair("end_date", mEndDate));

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
