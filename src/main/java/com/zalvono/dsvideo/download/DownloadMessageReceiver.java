/*
 * Turns one broadcast action into an activity launch, choosing the target from a login flag kept
 * in shared preferences. Every other action is logged and ignored.
 */
package com.zalvono.dsvideo.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvono.dsvideo.LoginActivity;
import com.zalvono.dsvideo.MainActivity;
import com.zalvono.dsvideo.utils.SynologyLog;

/**
 * Opens the main screen (or the login screen when not logged in)
 * when a download notification is tapped.
 */
public class DownloadMessageReceiver extends BroadcastReceiver {
    /**
     * onReceive does not match this action; it is set as the action of the intent sent to
     * MainActivity.
     */
    public final static String ACTION_DOWNLOAD_COMPLETE =
            "com.zalvono.dsvideo.DOWNLOAD_COMPLETE";
    public static final String ACTION_NOTIFICATION =
            "com.zalvono.dsvideo.NOTIFICATION_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent == null || intent.getAction() == null ) {
            SynologyLog.w(" action is null");
            return;
        }

        String action = intent.getAction();
        SynologyLog.d(" action = "+ action);
        // The match ignores letter case; any other action falls through without effect.
        if(action.equalsIgnoreCase(ACTION_NOTIFICATION)) {
            /* 1. Check logged in. -> go to Downloaded tab.
               2. Not login -> go to login page.
            */
            SharedPreferences sp = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // A missing flag reads as false, so with no stored login the login screen opens.
            boolean isLogin = sp.getBoolean("is_login", false);
            if (isLogin) {
                Intent toMainIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because a receiver's context is not an activity.
                toMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                toMainIntent.setAction(ACTION_DOWNLOAD_COMPLETE);
                context.startActivity(toMainIntent);
            } else {
                Intent toLoginIntent = new Intent(context, LoginActivity.class);
                toLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toLoginIntent);
            }
        }
    }
}
