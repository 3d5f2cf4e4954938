/*
 * Forwards three broadcast actions to ConnectivityService in a new intent that copies the action
 * and extras. A relay update always starts the service. A connectivity change starts it only while
 * a network is connected and the app is in the foreground. A punch idle timeout is queued with
 * enqueueWork, and only while the app is in the background. Any other action does nothing.
 */
package com.zalvono.dsvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        final Intent serviceIntent = new Intent(context, ConnectivityService.class);
        // The service receives the original action, so it can tell which case triggered it.
        serviceIntent.setAction(action);

        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }

        switch (action) {
            case "com.zalvono.sylib.syhttp.UPDATE_RELAY":
                context.startService(serviceIntent);
                break;
            case "android.net.conn.CONNECTIVITY_CHANGE":
                // All three must hold: the broadcast does not report loss of connectivity, the
                // active network reports connected, and the app is not in the background.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)  // when connected
                        && isConnected(context)
                        && !App.isInBackground()) {
                    context.startService(serviceIntent);
                }
                break;
            case "com.zalvono.sylib.PUNCH_IDLE_TIMEOUT":
                // In the background a service may not be started directly; the work is queued.
                if (App.isInBackground())
                    ConnectivityService.enqueueWork(context, serviceIntent);
                break;
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, for example in airplane mode.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }
}
