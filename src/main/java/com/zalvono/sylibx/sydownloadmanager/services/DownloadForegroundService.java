/*
 * Runs as a foreground Android service that takes download commands as start intents, applies each
 * one to the shared DownloadManager, and mirrors the change into the content provider whose URI
 * the manager reports. onCreate creates the notification channel, enters the foreground with a
 * bare notification, starts the manager and listens on the local broadcast bus. onStartCommand
 * re-enters the foreground, reads the "action" extra and hands off to one private helper per
 * action. Each helper first changes the manager's in-memory task lists and then inserts, updates
 * or deletes provider rows keyed by the "url" column. The foreground state is dropped after the
 * cookie and thread-pool-size actions, after WebDAV adds and deletes, and when a
 * download-completed broadcast arrives.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.sylibx.sydownloadmanager.R;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.net.CookieManager;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;

public class DownloadForegroundService extends Service {

    public static final String TAG = DownloadForegroundService.class.getSimpleName();
    /**
     * The same value goes to startForeground and to the private stopForeground wrapper.
     */
    private static final int NOTIFY_ID = 1;
    /**
     * Used both when the channel is created and when the foreground notification is built, so the
     * two ids always match.
     */
    public static final String NOTI_CHANNEL_ID = "download_manager_notification";

    /**
     * Local broadcast actions sent by the task listener in DownloadManager; this service registers
     * only for progress and completed.
     */
    public static final String INTENT_PRE_EXECUTE = "pre_execute";
    public static final String INTENT_UPDATE_PROGRESS = "update_progress";
    public static final String INTENT_COMPLETED = "completed";
    public static final String INTENT_EXCEPTION = "exception";

    /**
     * Extra key holding one of the ACTION_ values below; onStartCommand compares it ignoring case.
     */
    static public final String ACTION = "action";
    static public final String ACTION_SET_COOKIE = "set_cookie";
    static public final String ACTION_SET_THREAD_POOL_SIZE = "thread_pool_size";
    static public final String ACTION_ADD_TASK = "add_task";
    static public final String ACTION_ADD_WEBDAV_TASK = "add_webdav_task";
    static public final String ACTION_PAUSE_TASK = "pause_task";
    static public final String ACTION_RESUME_TASK = "resume_task";
    static public final String ACTION_DELETE_TASK = "delete_task";
    static public final String ACTION_DELETE_TASK_WITH_FOLDER = "delete_task_with_folder";
    static public final String ACTION_PAUSE_ALL_TASKS = "pause_all_tasks";
    static public final String ACTION_RESUME_ALL_TASKS = "resume_all_tasks";
    static public final String ACTION_DELETE_ALL_TASKS = "delete_all_tasks";

    /**
     * Extra keys read from start intents by the matching actions.
     */
    static public final String COOKIE = "cookie";
    static public final String HOST = "host";
    static public final String THREAD_POOL_SIZE = "threadPoolSize";
    static public final String DOWNLOAD_URL = "downloadUrl";
    static public final String DOWNLOAD_PATH = "downloadPath";
    static public final String FILE_NAME = "fileName";
    static public final String DOWNLOAD_DATA = "downloadData";

    /**
     * Extra keys attached to progress and completion broadcasts.
     */
    static public final String DOWNLOAD_SIZE = "download_size";
    static public final String DOWNLOAD_SPEED = "download_speed";
    static public final String TOTAL_SIZE = "totalSize";

    /**
     * Values written to the provider's status column and sent in broadcasts; on restart
     * DownloadManager queries these same strings to decide which tasks to rerun and which to keep
     * paused.
     */
    static public final String STATUS = "status";
    static public final String STATUS_WAITING = "waiting";
    static public final String STATUS_DOWNLOADING = "downloading";
    static public final String STATUS_PAUSED = "paused";
    static public final String STATUS_COMPLETED = "completed";
    static public final String STATUS_FAILED = "failed";

    static public final String ERROR_CODE = "error_code";

    /**
     * Instance returned by DownloadManager.getInstance; every helper changes it before touching
     * the provider.
     */
    private DownloadManager mDownloadManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel has to exist before doStartForeground builds a notification on it.
        createNotificationChannelAfterOreo();
        doStartForeground();
        mDownloadManager = DownloadManager.getInstance(this);
        // Marks the manager running and reloads unfinished tasks from the provider.
        mDownloadManager.startManage();
        // Progress broadcasts are registered too, but the receiver acts only on completion.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_UPDATE_PROGRESS);
        intentFilter.addAction(INTENT_COMPLETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }

    private void doStartForeground(){
        // No title, text or icon is set here; the notification only serves the startForeground
        // call.
        Notification notification = new NotificationCompat.Builder(this, NOTI_CHANNEL_ID).build();
        startForeground(NOTIFY_ID, notification);
    }

    private void createNotificationChannelAfterOreo() {
        // getSystemService can return null, and then no channel is created.
        NotificationManager manager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Low importance with a name from resources; creating a channel again with an existing
            // id updates it rather than adding a second one.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTI_CHANNEL_ID, getString(R.string.channel_name),
                            NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-enters the foreground before each command, so commands that end with stopForeground
        // still start out in the foreground.
        doStartForeground();
        // The intent can be null when the system restarts the service after killing it, because of
        // the sticky default returned below.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = extras.getString(ACTION);
                // A missing, empty or unknown action falls through, and the command then does
                // nothing beyond the foreground call.
                if (!TextUtils.isEmpty(action)) {
                    if (action.equalsIgnoreCase(ACTION_SET_COOKIE)) {
                        String host = extras.getString(HOST);
                        String cookie = extras.getString(COOKIE);
                        // Cookies are stored per host in the CookieManager singleton; no download
                        // starts, so the service leaves the foreground at once.
                        CookieManager.getInstance(this).setCookieString(host, cookie);
                        stopForeground();
                    } else if (action.equalsIgnoreCase(ACTION_SET_THREAD_POOL_SIZE)) {
                        // Bundle.getInt returns 0 when the extra is absent.
                        int threadPoolSize = extras.getInt(THREAD_POOL_SIZE);
                        mDownloadManager.setThreadPoolSize(threadPoolSize);
                        stopForeground();
                    } else if (action.equalsIgnoreCase(ACTION_ADD_TASK)) {
                        // Plain downloads keep the foreground state; the receiver below drops it
                        // when the completion broadcast arrives.
                        DownloadData d = extras.getParcelable(DOWNLOAD_DATA);
                        addTask(d);
                    } else if (action.equalsIgnoreCase(ACTION_ADD_WEBDAV_TASK)) {
                        // The cast needs the parcel to hold a WebDavDownloadData, not a plain
                        // DownloadData.
                        WebDavDownloadData d = (WebDavDownloadData) extras.getParcelable(
                                DOWNLOAD_DATA);
                        addWebDavTask(d);
                    }else if (action.equalsIgnoreCase(ACTION_PAUSE_TASK)) {
                        String url = extras.getString(DOWNLOAD_URL);
                        pauseTask(url);
                    } else if (action.equalsIgnoreCase(ACTION_RESUME_TASK)) {
                        String url = extras.getString(DOWNLOAD_URL);
                        resumeTask(url);
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_TASK)) {
                        String url = extras.getString(DOWNLOAD_URL);
                        // false deletes only the named file under the download path; true passes
                        // the whole download path to StorageUtils.delete.
                        deleteTask(url, false);
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_TASK_WITH_FOLDER)) {
                        String url = extras.getString(DOWNLOAD_URL);
                        deleteTask(url, true);
                    } else if (action.equalsIgnoreCase(ACTION_PAUSE_ALL_TASKS)) {
                        pauseAllTasks();
                    } else if (action.equalsIgnoreCase(ACTION_RESUME_ALL_TASKS)) {
                        resumeAllTasks();
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_ALL_TASKS)) {
                        deleteAllTasks();
                    }
                }
            }
        }
        // Service's default return value is sticky, which is why a null intent is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all commands arrive through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Every path that leaves the foreground goes through here; it calls the platform
     * stopForeground with NOTIFY_ID as its argument.
     */
    private void stopForeground(){
        stopForeground(NOTIFY_ID);
    }

    /**
     * Starts the task in the manager first, then inserts a provider row with status waiting. Later
     * pause, resume and delete commands match on that row's url. onStartCommand does not use the
     * returned row URI.
     */
    private Uri addTask(DownloadData d) {
        mDownloadManager.addTask(d);
        ContentValues contentValues = new ContentValues();
        contentValues.put("filename", d.getFileName());
        contentValues.put("url", d.getUrl());
        contentValues.put("total_size", d.getTotalSize());
        contentValues.put("download_path", d.getDownloadPath());
        contentValues.put("userInputAddress", d.getUserInputAddress());
        contentValues.put("quickconnectID", d.getQuickConnectID());
        contentValues.put("status", STATUS_WAITING);
        Uri uri = getContentResolver().insert(mDownloadManager.getProviderAuthority(), contentValues);
        return uri;
    }

    /**
     * Like addTask, but also stores the download type marker and the ETag and auth headers, which
     * checkUncompleteTasks reads back to rebuild a WebDAV task after a restart. It also leaves the
     * foreground before the insert.
     */
    private Uri addWebDavTask(WebDavDownloadData d) {
        mDownloadManager.addTask(d);
        ContentValues contentValues = new ContentValues();
        contentValues.put("filename", d.getFileName());
        contentValues.put("url", d.getUrl());
        contentValues.put("total_size", d.getTotalSize());
        contentValues.put("download_path", d.getDownloadPath());
        contentValues.put("download_type", SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name());
        contentValues.put("headerETag", d.getHeaderETag());
        contentValues.put("headerAuth", d.getHeaderAuth());
        contentValues.put("userInputAddress", d.getUserInputAddress());
        contentValues.put("quickconnectID", d.getQuickConnectID());
        contentValues.put("status", STATUS_WAITING);
        stopForeground();
        Uri uri = getContentResolver().insert(mDownloadManager.getProviderAuthority(), contentValues);
        return uri;
    }

    private int pauseTask(String url) {
        mDownloadManager.pauseTask(url);

        ContentValues updateContentValues = new ContentValues();
        updateContentValues.put("status", STATUS_PAUSED);
        // sqlEscapeString quotes the url, so a'b becomes 'a''b' and the clause matches the exact
        // stored string, while the manager matches ignoring case and anything from "_sid" on.
        String where = "url" + "=" +
                DatabaseUtils.sqlEscapeString(url);
        // Returns the number of provider rows updated.
        return getContentResolver().update(mDownloadManager.getProviderAuthority(), updateContentValues, where, null);
    }

    private int resumeTask(String url){
        mDownloadManager.resumeTask(url);

        ContentValues contentValues = new ContentValues();
        // Resumed rows go back to waiting; the task listener's onPreExecute sets downloading when
        // the task actually starts.
        contentValues.put("status", STATUS_WAITING);
        String where = "url" + "=" +
                DatabaseUtils.sqlEscapeString(url);
        return getContentResolver().update(mDownloadManager.getProviderAuthority(), contentValues, where, null);
    }

    private int deleteTask(String url, boolean withDL){
        mDownloadManager.deleteTask(url, withDL);
        stopForeground();
        // The row is removed whether or not the manager found a matching task.
        String where = "url" + "=" +
                DatabaseUtils.sqlEscapeString(url);
        return getContentResolver().delete(mDownloadManager.getProviderAuthority(), where, null);
    }

    private int pauseAllTasks() {
        mDownloadManager.pauseAllTasks();

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", STATUS_PAUSED);
        // A null where clause sets every row in the provider to paused.
        return getContentResolver().update(mDownloadManager.getProviderAuthority(), contentValues, null, null);
    }

    private int resumeAllTasks(){
        mDownloadManager.resumeAllTasks();

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", STATUS_WAITING);
        // Only paused rows become waiting; failed rows keep their status in the provider until a
        // task callback writes a new one.
        String where = "status" + " = ? ";
        return getContentResolver().update(mDownloadManager.getProviderAuthority(), contentValues, where, new String[]{STATUS_PAUSED});
    }

    private int deleteAllTasks(){
        mDownloadManager.deleteAllTasks();
        stopForeground();
        // A null where clause removes every row.
        return getContentResolver().delete(mDownloadManager.getProviderAuthority(), null, null);
    }

    // Leaves the foreground state once a download has completed
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions arrive here; progress broadcasts are ignored.
            if(intent != null) {
                if (intent.getAction() != null) {
                    if(intent.getAction().equalsIgnoreCase(INTENT_COMPLETED)) {
                        stopForeground();
                    }
                }
            }
        }
    };
}
