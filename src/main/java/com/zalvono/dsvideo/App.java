/*
 * Application subclass that stores itself in a static field on creation, sets up Fresco and the
 * HTTP client, and resets the relay table. It then registers two relay entries, for http and
 * https, that share one test page. It also tracks foreground and background state. On each return
 * to the foreground it broadcasts the relay-update action that ConnectivityReceiver handles,
 * clears the PIN code and lowers the background flag.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zalvono.sylib.application.FgBgApplication;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

public class App extends FgBgApplication {

    private static final String TAG = App.class.getSimpleName();
    /**
     * Null until onCreate runs, so getContext, getInstance and isInBackground cannot be used
     * before then.
     */
    private static App instance;

    /**
     * Starts as true, so the app counts as in the background until the first onForeground
     * callback.
     */
    private boolean isInBackground = true;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = App.this;
        Fresco.initialize(this);

        SyHttpClient.setContext(getApplicationContext());
        // Old relay records are dropped before the two entries below are added, so only these
        // entries remain.
        RelayUtil.clearAllRelayRecords();
        SyHttpClient.setUseHolePunch(true);

        String relayTestPageUrl = "/webman/pingpong.cgi";
        String packageName = getPackageName();
        RelayUtil.addRelayInfo(packageName, "http", new String[]{"dsm"}, new String[]{relayTestPageUrl});
        RelayUtil.addRelayInfo(packageName, "https", new String[]{"dsm_https"}, new String[]{relayTestPageUrl});

        registerForegroundBackgroundListener(new ForegroundBackgroundListener() {
            @Override
            public void onForeground() {
                Intent intent = new Intent();
                intent.setAction("com.zalvono.sylib.syhttp.UPDATE_RELAY");
                sendBroadcast(intent);
                PinCodeManager.clearPinCode();
                isInBackground = false;
            }

            @Override
            public void onBackground() {
                isInBackground = true;
            }
        });
    }

    public static boolean isInBackground() {
        return App.getInstance().isInBackground;
    }
}
