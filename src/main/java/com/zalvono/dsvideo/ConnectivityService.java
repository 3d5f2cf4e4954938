/*
 * Reacts to a relay record changing its real URL by carrying the cookies stored for the old
 * address over to the new host, and removes the relay record when a connection attempt fails. Work
 * is queued through enqueueWork under a fixed job id, and the two overridden RelayService
 * callbacks do the handling. onConnectivityChanged checks every input first, then gives
 * SyHttpClient the application context before it reads the shared WebAPI cookie store.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.RelayService;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ConnectivityService extends RelayService {
    /**
     * Job id passed with every work item queued by enqueueWork below.
     */
    static final int JOB_ID = 1000;

    private static final String TAG = "ConnectivityService";

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ConnectivityService.class, JOB_ID, work);
    }

    @Override
    public void onConnectivityChanged(RelayRecordKey key, RelayRecord oldRecord, RelayRecord newRecord) {
        // Each precondition fails fast with IllegalArgumentException, so no cookie is copied
        // unless the server id, both records, the application context and both real URLs are
        // present.
        if (TextUtils.isEmpty(key.getServerId()))
            throw new IllegalArgumentException("serverId is empty");

        if (oldRecord == null)
            throw new IllegalArgumentException("oldRecord == null");

        if (newRecord == null)
            throw new IllegalArgumentException("newRecord == null");

        Context context = getApplicationContext();
        if (context == null)
            throw new IllegalArgumentException("context = null");

        // Set ahead of any cookie-store access below.
        SyHttpClient.setContext(context);

        URL oldURL = oldRecord.getRealURL();
        if (oldURL == null)
            throw new IllegalArgumentException("oldURL == null");

        URL newURL = newRecord.getRealURL();
        if (newURL == null)
            throw new IllegalArgumentException("newURL == null");

        try {
            URI oldURI = oldURL.toURI();
            URI newURI = newURL.toURI();

            // Copy the cookies of the old address over to the new one
            PersistentCookieStore cookieStore = WebAPI.getInstance().getCookieStore();
            // Cookies matching the old URI; an empty list makes the loop do nothing.
            List<HttpCookie> cookieList = cookieStore.get(oldURI);
            for (HttpCookie cookie : cookieList) {
                // A new cookie is built so its domain can be the new host. Name, value, path,
                // version, max age, discard and secure are copied; other attributes such as
                // comment or port are not.
                HttpCookie newCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                newCookie.setDomain(newURI.getHost());
                newCookie.setPath(cookie.getPath());
                newCookie.setVersion(cookie.getVersion());
                newCookie.setMaxAge(cookie.getMaxAge());
                newCookie.setDiscard(cookie.getDiscard());
                newCookie.setSecure(cookie.getSecure());
                cookieStore.add(newURI, newCookie);
            }

        } catch (URISyntaxException e) {
            // Both URIs are converted before the loop, so if either URL fails to convert, no
            // cookie is copied and the error is only printed.
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectFail(IOException e, RelayRecordKey key, RelayRecord record) {
        super.onConnectFail(e, key, record);

        // Base handling runs first, then the stored relay record for this key is removed.
        RelayUtil.clearRelayRecord(key);
    }

}
