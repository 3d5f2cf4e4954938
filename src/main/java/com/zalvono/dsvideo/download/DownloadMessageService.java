/*
 * Turns download broadcasts into updates of the download table and into one notification.
 * mMessageReceiver, registered with LocalBroadcastManager in onCreate, handles four actions. In
 * each it writes status, progress or an error code into the rows whose fileUrl equals the URL of
 * the DownloadData extra, through mQueryHandler so the writes run off the main thread. Progress
 * and completion notifications share NOTIFICATION_ID, so each post replaces the previous one.
 * After a completed update the row is read back and QueryHandler posts the finished notification;
 * tapping either notification broadcasts the action DownloadMessageReceiver listens for.
 */
package com.zalvono.dsvideo.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.utils.SynologyLog;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Keeps the download records up to date and shows a notification
 * for every download task.
 */
public class DownloadMessageService extends Service {
    public static final String TAG = DownloadMessageService.class.getSimpleName();
    /**
     * Created in onCreate; every notification built in this file is posted on this channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "DownloadForegroundService";
    private AsyncQueryHandler mQueryHandler;
    private NotificationManager mNotificationManager;

    /**
     * One ID for all notifications here, so a new progress or finished notification replaces
     * whatever this service posted before, whichever file it was for.
     */
    public static final int NOTIFICATION_ID = 179;

    private DownloadMessageReceiver mDownloadMessageReceiver;

    /**
     * Actions are compared ignoring case; an action other than the four below is dropped silently,
     * and a missing action is only logged.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                // Marks the row downloading as soon as the task starts, before any progress
                // arrives.
                if (action.equalsIgnoreCase("pre_execute")) {
                    DownloadData downloadData = intent.getParcelableExtra("downloadData");
                    ContentValues values = new ContentValues();
                    values.put("status", "downloading");
                    String selection = "fileUrl = ?";
                    String[] selectionArgs = new String[]{downloadData.getUrl()};
                    mQueryHandler.startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, selection, selectionArgs);
                } else if (action.equalsIgnoreCase("update_progress")) {
                    DownloadData downloadData = intent.getParcelableExtra("downloadData");
                    long downloadedSize = intent.getLongExtra("download_size", 0);
                    long totalSize = intent.getLongExtra("totalSize", 0);
                    // Percent runs from 0 to 100: 250 of 1000 bytes gives 25.0. With no known
                    // total it stays 0, and the bar below is shown as indeterminate.
                    double percent = totalSize > 0 ? (double) downloadedSize / (double) totalSize * 100 : 0;

                    SynologyLog.d("filename: " + downloadData.getFileName() + " size: " + downloadedSize + " percent: " + percent);

                    ContentValues values = new ContentValues();
                    // The size is stored as text while progress is stored as a double.
                    values.put("downloadSize", Long.toString(downloadedSize));
                    values.put("progress", percent);
                    values.put("status", "downloading");
                    // The status guard keeps a progress broadcast that arrives after "completed"
                    // or after a pause from setting the row back to downloading.
                    String selection = "fileUrl = ? and status not in (?, ?)";
                    String[] selectionArgs = new String[]{downloadData.getUrl(), "completed", "paused"};
                    mQueryHandler.startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, selection, selectionArgs);

                    // The content intent broadcasts the action DownloadMessageReceiver is
                    // registered for in onCreate.
                    Intent notificationIntent = new Intent("com.zalvono.dsvideo.NOTIFICATION_ACTION");
                    PendingIntent pi =
                            PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    // setOnlyAlertOnce keeps repeated updates of the same ID from alerting again;
                    // the percent is cast to int, so 25.9 shows as 25.
                    Notification mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(downloadData.getFileName())
                            .setContentIntent(pi)
                            .setProgress(100, (int) percent, totalSize <= 0)
                            .setOnlyAlertOnce(true)
                            .build();
                    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                } else if (action.equalsIgnoreCase("completed")) {
                    DownloadData downloadData = intent.getParcelableExtra("downloadData");
                    ContentValues values = new ContentValues();
                    values.put("status", "completed");
                    values.put("progress", 100);
                    String selection = "fileUrl = ?";
                    String[] selectionArgs = new String[]{downloadData.getUrl()};
                    mQueryHandler.startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, selection, selectionArgs);
                    // Started after the update, with the file name as cookie; onQueryComplete uses
                    // that cookie as the notification title.
                    mQueryHandler.startQuery(0, downloadData.getFileName(), DownloadContentProvider.FILES_DOWNLOAD_URI,
                            null, "fileUrl = ?", new String[]{downloadData.getUrl()}, null);
                } else if (action.equalsIgnoreCase("exception")) {
                    DownloadData downloadData = intent.getParcelableExtra("downloadData");
                    // A missing error code is stored as 0.
                    int errorCode = intent.getIntExtra("error_code", 0);
                    ContentValues values = new ContentValues();
                    values.put("status", "failed");
                    values.put("errorCode", errorCode);
                    String selection = "fileUrl = ?";
                    String[] selectionArgs = new String[]{downloadData.getUrl()};
                    mQueryHandler.startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, selection, selectionArgs);
                }
            } else {
                SynologyLog.w(" action is null");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SynologyLog.d("");

        // Only these four actions reach mMessageReceiver, and through LocalBroadcastManager only
        // broadcasts sent inside this app's process arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("pre_execute");
        filter.addAction("update_progress");
        filter.addAction("completed");
        filter.addAction("exception");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.app_name);
        // Creating a channel with an existing ID does not add a second one, so each onCreate can
        // call this again.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // The handler gets the notification manager so it can post the finished notification
        // without reaching back into the service.
        mQueryHandler = new QueryHandler(this.getContentResolver(), this, mNotificationManager);

        mDownloadMessageReceiver = new DownloadMessageReceiver();
        // Registered on the context, unlike mMessageReceiver, because the notification
        // PendingIntents send an ordinary broadcast; onDestroy unregisters both receivers.
        this.registerReceiver(mDownloadMessageReceiver, new IntentFilter("com.zalvono.dsvideo.NOTIFICATION_ACTION"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mDownloadMessageReceiver);
        super.onDestroy();
        SynologyLog.d("");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static with a weak reference so a pending query does not keep the destroyed service alive.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        WeakReference<DownloadMessageService> mTarget;
        NotificationManager mNotificationManager;

        public QueryHandler(ContentResolver cr, DownloadMessageService target, NotificationManager notificationManager) {
            super(cr);
            mTarget = new WeakReference<>(target);
            this.mNotificationManager = notificationManager;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            if (null == c) {
                return;
            }

            // If the service is gone when the query returns, the cursor is closed and no
            // notification is posted.
            if (mTarget.get() == null) {
                if (!c.isClosed()) {
                    c.close();
                }
                return;
            }

            Context context = mTarget.get();

            while (c.moveToNext()) {
                String videoType = c.getString(c.getColumnIndex("videoType"));
                // Upper-cased with Locale.ENGLISH before valueOf, so "tv_record" maps to TV_RECORD
                // on any device locale; a name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                Common.VideoType type = Common.VideoType.valueOf(videoType.toUpperCase(Locale.ENGLISH));

                // Only the listed types post a notification; any other type moves on to the next
                // row.
                switch (type) {
                    case TVSHOW:
                    case TVSHOW_EPISODE:
                    case MOVIE:
                    case HOME_VIDEO:
                    case TV_RECORD:
                    case SUBTITLE:
                        Intent notificationIntent = new Intent("com.zalvono.dsvideo.NOTIFICATION_ACTION");
                        PendingIntent pi =
                                PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                        // The cookie is the file name passed by startQuery in the completed
                        // branch.
                        String title = (String) cookie;
                        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(title)
                                .setContentText(context.getString(R.string.download_task_finished))
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .build();
                        // Every matching row posts to the same ID, so with several rows only the
                        // last notification remains; setAutoCancel removes it once tapped.
                        mNotificationManager.notify(NOTIFICATION_ID, notification);
                        break;
                }
            }

            // Closed here because nothing else holds this cursor after the loop.
            if (!c.isClosed()) {
                c.close();
            }
        }
    }
}
