package com.zalvono.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Makes {@link BroadcastLocker}s.
 */
public class BroadcastLockerFactory {

    /**
     * A Wi-Fi multicast lock: while it is held, Wi-Fi passes broadcast and multicast packets on to
     * the app instead of filtering them out.
     */
    public static BroadcastLocker getMulticastLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.MulticastLock lock = wifiManager.createMulticastLock(context.getPackageName());
        return new BroadcastLocker() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                lock.release();
            }
        };
    }
}
