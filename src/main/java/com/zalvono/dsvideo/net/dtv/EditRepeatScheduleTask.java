/*
 * Sends an edit for a repeating recording schedule to the SYNO.DTV.Schedule web API method
 * edit_repeat and parses the JSON reply into a BaseVo. The constructor captures every form value
 * in a final field. doNetworkAction turns those fields into form pairs, configures a
 * WebAPIRequest, runs it and reads the response stream through Gson.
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

public class EditRepeatScheduleTask extends NetworkTask<Void, Void, BaseVo> {
    private static final String API_NAME = "SYNO.DTV.Schedule";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "edit_repeat";

    private final String mTunerId;
    private final String mChannelId;
    private final String mStartTime;
    private final String mEndDay;
    private final boolean mIsWeekly;
    private final String mWeekdayStatus;

    /**
     * The programId argument is stored in mChannelId and later sent as the id form field. No
     * argument is checked for null or format.
     */
    public EditRepeatScheduleTask(String tunerId, String programId, String startTime, String endDay, boolean isWeekly, String weekdayStatus) {
        mTunerId = tunerId;
        mChannelId = programId;
        mStartTime = startTime;
        mEndDay = endDay;
        mIsWeekly = isWeekly;
        mWeekdayStatus = weekdayStatus;
    }

    @Override
    public BaseVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        formData.add(new BasicKeyValuePair("id", mChannelId));
        formData.add(new BasicKeyValuePair("start_time", mStartTime));
        formData.add(new BasicKeyValuePair("end_date", mEndDay));
        // The boolean is sent in its string form, so the server receives "true" or "false".
        formData.add(new BasicKeyValuePair("isweekly", String.valueOf(mIsWeekly)));
        formData.add(new BasicKeyValuePair("weekdaystatus", mWeekdayStatus));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            // Decoding as UTF-8 explicitly keeps parsing independent of the device's default
            // charset.
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, BaseVo.class);
        }
        finally {
            // The reader is still null only if doRequest or the reader construction threw.
            // Otherwise closing it also closes the wrapped InputStreamReader and stream, even when
            // Gson fails mid-parse.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
