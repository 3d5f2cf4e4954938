/*
 * Fetches every schedule entry for one tuner from the SYNO.DTV.Schedule list method and parses the
 * reply into a ScheduleListVo. Only the tuner id varies between instances. doNetworkAction adds
 * fixed paging fields, runs the WebAPIRequest and decodes the JSON stream with Gson.
 */
package com.zalvono.dsvideo.net.dtv;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPIRequest;
import com.zalvono.dsvideo.vos.dtv.ScheduleListVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FetchScheduleListTask extends NetworkTask<Void, Void, ScheduleListVo> {
    private static final String API_NAME = "SYNO.DTV.Schedule";
    private static final int API_VERSION = 1;
    private static final String API_METHOD = "list";

    private final String mTunerId;

    /**
     * The id is stored without checks; a null reaches the form as given.
     */
    public FetchScheduleListTask(String tunerId) {
        mTunerId = tunerId;
    }

    @Override
    public ScheduleListVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> formData = new ArrayList<>();
        formData.add(new BasicKeyValuePair("tuner", mTunerId));
        // Like FetchProgramListTask, this uses start rather than offset. Both paging values are
        // constants, so no state is kept between calls.
        formData.add(new BasicKeyValuePair("start", "0"));
        formData.add(new BasicKeyValuePair("limit", "-1"));

        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(API_VERSION);
        request.putParams(formData);

        JsonReader reader = null;
        try {
            InputStream stream = request.doRequest(API_NAME);
            reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // Gson reads straight from the stream, so a malformed body surfaces as a Gson
            // exception after the reader has been opened.
            return new Gson().fromJson(reader, ScheduleListVo.class);
        }
        finally {
            // The finally block closes that reader and its stream in that case too.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
