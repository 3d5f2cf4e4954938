/*
 * Submits an edit of a user-defined recording schedule to the SYNO.DTV.Schedule method
 * edit_userdefine and returns the parsed BaseVo reply. The constructor stores the new channel,
 * title, description, timing and repeat settings along with the schedule's original start date and
 * time. doNetworkAction sends all of these as form pairs in a single request, so the old and new
 * start values travel together. It then runs the WebAPIRequest and decodes the JSON body from the
 * returned stream.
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

public class EditUserDefineScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.DTV.Schedule";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "edit_userdefine";

    private final String mTunerId;
    private final String mChannelId;
    private final String mChannelName;
    private final String mTitle;
    private final String mDescription;
    private final String mStartTime;
    private final String mStartDate;
    private final String mDuration;
    private final boolean mIsRepeat;
    private final String mWeekdayStatus;
    private final String mEndDate;
    /**
     * These fields are kept apart from mStartTime and mStartDate, so the request carries both the
     * schedule's previous start and its new one.
     */
    private final String mOrigStartTime;
    private final String mOrigStartDate;

    /**
     * The last two parameters are ordered origStartDate then origStartTime, the reverse of how the
     * fields and form pairs list them. Callers must follow this parameter order, or date and time
     * are swapped.
     */
    public EditUserDefineScheduleTask(String tunerId, String channelId, String channelName, String title, String description,
                                      String startTime, String startDate, String duration, boolean isRepeat, String weekdayStatus,
                                      String endDate, String origStartDate, String origStartTime) {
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
        mOrigStartTime = origStartTime;
        mOrigStartDate = origStartDate;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        formData.add(new BasicKeyValuePair("id", mChannelId));
        formData.add(new BasicKeyValuePair("channel_name", mChannelName));
        formData.add(new BasicKeyValuePair("title", mTitle));
        formData.add(new BasicKeyValuePair("description", mDescription));
        formData.add(new BasicKeyValuePair("start_time", mStartTime));
        formData.add(new BasicKeyValuePair("start_date", mStartDate));
        formData.add(new BasicKeyValuePair("duration", mDuration));
        // The same mIsRepeat flag fills both is_repeat and isweekly, each as "true" or "false".
        // This task has no separate weekly setting.
        formData.add(new BasicKeyValuePair("is_repeat", String.valueOf(mIsRepeat)));
        formData.add(new BasicKeyValuePair("isweekly", String.valueOf(mIsRepeat)));
        // weekdaystatus and end_date are added whatever mIsRepeat is, so they are present in the
        // form for one-off schedules too.
        formData.add(new BasicKeyValuePair("weekdaystatus", mWeekdayStatus));
        formData.add(new BasicKeyValuePair("end_date", mEndDate));
        formData.add(new BasicKeyValuePair("orig_start_time", mOrigStartTime));
        formData.add(new BasicKeyValuePair("orig_start_date", mOrigStartDate));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            // The reply is decoded as UTF-8 explicitly rather than with the platform default
            // charset.
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, BaseVo.class);
        }
        finally {
            // The reader is null only when the request threw before a stream was wrapped.
            // Otherwise closing it releases the underlying stream on both the success and the
            // parse-failure paths.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
