/*
 * Requests one user-defined schedule's details from the SYNO.DTV.Schedule method
 * getinfo_userdefine and parses them into a UserDefineScheduleVo. The schedule is identified only
 * by a tuner id and a start time, with no channel id. doNetworkAction sends both as form pairs
 * through a WebAPIRequest and decodes the JSON body.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.UserDefineScheduleVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchUserDefineScheduleInfoTask extends NetworkTask<Void, Void, UserDefineScheduleVo> {
    private static final String API_NAME = "SYNO.DTV.Schedule";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "getinfo_userdefine";

    private final String mTunerId;
    private final String mStartTime;

    /**
     * Both arguments are stored as given. The start time string is sent unchanged, so its format
     * must match what the server expects.
     */
    public FetchUserDefineScheduleInfoTask(String tunerId, String startTime) {
        mTunerId = tunerId;
        mStartTime = startTime;
    }

    @Override
    public UserDefineScheduleVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        // Unlike FetchRepeatScheduleInfoTask, no id field is sent; the lookup rests on tuner and
        // start_time alone.
        formData.add(new BasicKeyValuePair("start_time", mStartTime));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return new Gson().fromJson(reader, UserDefineScheduleVo.class);
        }
        finally {
            // The reader is null only if the request threw first. Otherwise it is closed, along
            // with the wrapped stream, on every path.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
