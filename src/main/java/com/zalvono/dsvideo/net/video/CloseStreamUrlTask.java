/*
 * Closes a stream with a plain GET to a ready-made close URL, using the OkHttp client shared
 * through WebAPI. The reply body is never read, and the task always returns null.
 */
package com.zalvono.dsvideo.net.video;

import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CloseStreamUrlTask extends NetworkTask<Void, Void, Void> {
    private final String mCloseUrl;

    public CloseStreamUrlTask(String closeUrl) {
        mCloseUrl = closeUrl;
    }

    @Override
    public Void doNetworkAction() throws IOException {
        OkHttpClient client = WebAPI.getInstance().getHttpClient();
        Call call = client.newCall(new Request.Builder()
                .url(mCloseUrl)
                .build());
        // Closing the response releases its body and connection. An HTTP error status does not
        // throw here; only transport failures raise IOException.
        call.execute().close();
        return null;
    }
}
