/*
 * Background service that polls the server for offline conversion tasks, mirrors their status into
 * the local conversion table and hands finished conversions to the download pipeline. onCreate
 * starts a HandlerThread whose handler processes MSG_LIST. Each poll checks that the local
 * database still has pending tasks, then calls ConnectionManager.listOfflineConvert, writes each
 * task's state, progress, time left and owner through an AsyncQueryHandler, deletes local rows for
 * tasks the server no longer reports, and schedules the next poll. For a done task it creates a
 * destination folder and inserts download rows for the video and its subtitles; the
 * insert-completion callback creates the actual download tasks. The conversion row and the server
 * task are then deleted. mFileToDownload and mFileId carry the chosen file from downloadFile into
 * the subtitle callbacks.
 */
package com.zalvono.dsvideo.conversion;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.Log;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.ParcelableUtil;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.offline.OfflineConversionObject;
import com.zalvono.dsvideo.vos.offline.OfflineConversionVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.lib.downloadmanager.utils.StorageUtils;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfflineConversionMonitorService extends Service {
    public static final String TAG = "OfflineConversionMonitorService";
    private static final int POLLING_INTERVAL_SHORT = 2 * 1000;
    private static final int POLLING_INTERVAL_LONG = 300 * 1000;
    /**
     * The interval is static, so it is shared across instances and keeps its value after the
     * service is destroyed and created again in the same process. Its default is the 5-minute
     * interval; the short one is 2 seconds.
     */
    private static int POLLING_INTERVAL = POLLING_INTERVAL_LONG;
    private static final int MSG_LIST = 0;
    private Handler mPollingHandler;
    private HandlerThread mPollingThread;
    private AsyncQueryHandler mQueryHandler;
    private int mConnectFailCount = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running.
     */
    private static OfflineConversionMonitorService instance = null;
    private String mFileId;
    private VideoItem.File mFileToDownload;

    public static OfflineConversionMonitorService getInstance() {
        return instance;
    }

    /**
     * Switching to short cancels the pending poll and polls at once. Switching to long only
     * affects the next poll that gets scheduled. mPollingHandler exists only after onCreate, so
     * this must be called on a running instance.
     */
    public void setPollingIntervalShort(boolean isShort) {
        if (isShort) {
            POLLING_INTERVAL = POLLING_INTERVAL_SHORT;
            mPollingHandler.removeMessages(MSG_LIST);
            mPollingHandler.sendEmptyMessage(MSG_LIST);
        } else {
            POLLING_INTERVAL = POLLING_INTERVAL_LONG;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // handleMessage, including the local hasTaskInDb query, runs on this dedicated thread
        // rather than the main thread.
        mPollingThread = new HandlerThread("Offline conversion polling");
        mPollingThread.start();
        mPollingHandler = new Handler(mPollingThread.getLooper(), new PollingCallback());

        // The AsyncQueryHandler is created here on the service's main thread, so its completion
        // callbacks arrive on the main looper.
        mQueryHandler = new QueryHandler(this);

        // The first poll runs immediately; later polls are scheduled only from the listener
        // callbacks.
        mPollingHandler.sendEmptyMessage(MSG_LIST);
    }

    @Override
    public void onDestroy() {
        instance = null;
        mPollingHandler.removeMessages(MSG_LIST);
        mPollingThread.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // use startService
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Polling starts in onCreate, not here. START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private class PollingCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_LIST) {
                // The local check runs first, so no network request is made when no pending task
                // is stored for this server and account.
                if(!hasTaskInDb()) {
                    OfflineConversionMonitorService.this.stopSelf();
                    return true;
                }
                ConnectionManager.listOfflineConvert(new ConnectionManager.OnListOfflineConvertListener() {
                    @Override
                    public void onListOfflineConvert(OfflineConversionVo conversionVo) {
                        // A successful response resets the consecutive-failure count used by
                        // onGetError.
                        mConnectFailCount = 0;
                        List<OfflineConversionObject> files = conversionVo.getTasks();
                        List<String> taskIds = new ArrayList<String>();
                        // An empty server list passes an empty id list to removeUnExistTasks,
                        // which deletes every local conversion row for this server and account.
                        if (files.size() <= 0) {
                            removeUnExistTasks(taskIds);
                            OfflineConversionMonitorService.this.stopSelf();
                            return;
                        }

                        // The local rows are checked again because they may have changed while the
                        // request was outstanding.
                        if(!hasTaskInDb()) {
                            OfflineConversionMonitorService.this.stopSelf();
                            return;
                        }

                        // Update db
                        int errorCount = 0;
                        for (OfflineConversionObject file : files) {
                            taskIds.add(file.getId());
                            OfflineConversionObject.OfflineConversionStatus status = file.getStatus();
                            ContentValues values = new ContentValues();
                            // Server states outside the five known ones are stored as "unknown".
                            String state = getConvertStateFromVo(status.getState());
                            float progress = status.getProgress();
                            int timeLeft = status.getTimeLeft();
                            values.put("convert_task_state", state);
                            values.put("convert_task_progress", progress);
                            values.put("convert_task_time_left", timeLeft);
                            String owner = status.getOwnerName();
                            // An owner containing "@" has its suffix removed, and one containing a
                            // backslash has its prefix removed. The stored owner is the value
                            // hasTaskInDb and removeUnExistTasks compare with the current account.
                            if(owner.contains("@")) {
                                owner = Common.removeLdapUserSuffix(owner);
                            } else if(owner.contains("\\")){
                                owner = Common.removeDomainUserPrefix(owner);
                            }
                            values.put("convert_task_owner", owner);
                            values.put("errorCode", status.getError());

                            String whereClause = "convert_task_ds_ip = ? and convert_task_id = ? ";
                            String[] selectionArgs = new String[]{ConnectionManager.getRealIp(), file.getId()};
                            mQueryHandler.startUpdate(0, null, DownloadContentProvider.FILES_CONVERSION_URI, values, whereClause, selectionArgs);

                            if (state.equals("done")) {
                                // Only done tasks with a produced file and a file size lead to a
                                // download, and checkIfNeedDownload runs synchronously inside this
                                // loop.
                                if(file.getProducedFileVo() != null && file.getProducedFileVo().getFilesize() != null) {
                                    checkIfNeedDownload(file);
                                }
                            } else if (state.equals("error")) {
                                // The difference reaches zero only when every task is in error.
                                // For example, three tasks that all failed stop the service at the
                                // third one, skipping the cleanup and the rescheduling below.
                                errorCount++;
                                if(files.size() - errorCount <= 0) {                               //all task error
                                    OfflineConversionMonitorService.this.stopSelf();
                                    return;
                                }
                            }
                        }
                        removeUnExistTasks(taskIds);
                        // Removing the pending message first keeps at most one poll queued, even
                        // if setPollingIntervalShort posted one meanwhile.
                        mPollingHandler.removeMessages(MSG_LIST);
                        mPollingHandler.sendEmptyMessageDelayed(MSG_LIST, POLLING_INTERVAL);
                    }

                    @Override
                    public void onGetError(int code) {
                        // Codes 4 and 105 stop the service at once. Any other error is retried,
                        // and the tenth failure in a row stops it, since a success resets the
                        // count.
                        if(code == 4 || code == 105) {
                            OfflineConversionMonitorService.this.stopSelf();
                        }else {
                            mConnectFailCount++;
                            if (mConnectFailCount < 10) {
                                mPollingHandler.removeMessages(MSG_LIST);
                                mPollingHandler.sendEmptyMessageDelayed(MSG_LIST, POLLING_INTERVAL);
                            } else {
                                OfflineConversionMonitorService.this.stopSelf();
                            }
                        }
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        OfflineConversionMonitorService.this.stopSelf();
                    }
                });
            }
            return true;
        }
    }

    private boolean hasTaskInDb() {
        List<String> conditions = new ArrayList<>();

        String where = "convert_task_state != 'none'  and convert_task_ds_ip like ?  and convert_task_owner = ? ";

        conditions.add("%" + ConnectionManager.getRealIp() + "%");
        conditions.add(Common.getCurrentAccount(this));

        String []selectionArgs = conditions.toArray(new String[0]);
        //check db
        Cursor cursor = getContentResolver().query(DownloadContentProvider.FILES_CONVERSION_URI, null, where, selectionArgs, null);
        boolean hasTask = (cursor != null && cursor.getCount() > 0);
        IOUtils.closeSilently(cursor);
        return hasTask;
    }

    /**
     * Adds one "convert_task_id != ?" clause per reported id. For example, ids [a, b] give args
     * [ip, account, a, b] and delete every row for this server and account except a and b. An
     * empty list deletes all of them. Here the IP is matched exactly, unlike the LIKE in
     * hasTaskInDb.
     */
    private void removeUnExistTasks(List<String> taskIds) {
        String where = "convert_task_ds_ip = ?  and convert_task_owner = ? ";
        List<String> conditions = new ArrayList<>();
        conditions.add(ConnectionManager.getRealIp());
        conditions.add(Common.getCurrentAccount(this));
        Iterator iterator = taskIds.iterator();
        while(iterator.hasNext()) {
            where += " and convert_task_id != ? ";
            conditions.add((String) iterator.next());
        }
        String []selectionArgs = conditions.toArray(new String[0]);
        mQueryHandler.startDelete(0, null, DownloadContentProvider.FILES_CONVERSION_URI, where, selectionArgs);
    }

    /**
     * The open cursor is handed to downloadFile, which becomes responsible for closing it. This
     * method closes it only when no row matches or an exception is thrown, including a
     * NumberFormatException from parsing the file size.
     */
    private void checkIfNeedDownload(OfflineConversionObject file) {
        String where = "convert_task_ds_ip = ? and convert_task_id = ? ";
        String[] selectionArgs = new String[]{ConnectionManager.getRealIp(), file.getId()};

        Cursor cursor = getContentResolver().query(
                DownloadContentProvider.FILES_CONVERSION_URI,
                null,
                where,
                selectionArgs,
                null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    downloadFile(file, cursor);
                } else {
                    IOUtils.closeSilently(cursor);
                }
            }
        } catch (Exception e) {
             e.printStackTrace();
             IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Each early return closes the cursor. On success, ownership of the cursor passes to
     * checkAndDownloadSubtitle, whose callbacks close it.
     */
    private void downloadFile(OfflineConversionObject file, Cursor cursor) {
        mFileToDownload = VideoItem.File.createFromVideoVo(file.getProducedFileVo());
        mFileId = mFileToDownload.getId();
        long fileSize = Long.parseLong(mFileToDownload.getFileSize());

        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String downloadPath = preferences.getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
        File downloadFolder = new File(downloadPath);
        // Only the default path is created automatically; a user-chosen path that is missing fails
        // the check below.
        if (downloadPath.equals(Common.DEFAULT_DOWNLOAD_PATH) && !downloadFolder.exists()) {
            FileUtils.mkdir(this, downloadFolder);
        }

        // Check download path for valid
        if (!downloadFolder.exists()) {
            Log.e(TAG, " " + "error_dest_no_path" + " ");
            IOUtils.closeSilently(cursor);
            return;
        }

        // Check available storage
        if (fileSize > StorageUtils.getAvailableStorage(downloadPath)) {
            Log.e(TAG, " " + "no_space" + " ");
            IOUtils.closeSilently(cursor);
            return;
        }

        String fileName = cursor.getString(cursor.getColumnIndex("title"));
        // Each of \ / " : * ? > < | becomes an underscore, so "A: B?" becomes "A_ B_".
        String fileNameLegal = fileName.replaceAll("([\\\\/\":\\*\\?><\\|])", "_");
        File destFile = new File(downloadPath + "/" + fileNameLegal);
        // Append a counter until an unused folder name is found
        int i = 0;
        // The counter is appended with no separator. For example, if "Movie" and "Movie1" exist,
        // the result is "Movie2".
        while (destFile.exists()) {
            i++;
            destFile = new File(downloadPath + "/" + fileNameLegal + i);
        }
        if (!FileUtils.mkdir(this, destFile)) {
            Log.e(TAG, " " + "filename_illegal" + " ");
            IOUtils.closeSilently(cursor);
            return;
        }
        String dstPath = destFile.getAbsolutePath();
        // The download row is inserted before the subtitle lookup starts. The conversion row and
        // the server task are then deleted, so the finished task is not picked up again.
        insertDownloadToDB(dstPath, file, cursor);
        checkAndDownloadSubtitle(dstPath, cursor);

        String where = "convert_task_ds_ip = ? and convert_task_id = ?  ";
        String[] selectionArgs = new String[]{ConnectionManager.getRealIp(), file.getId()};
        mQueryHandler.startDelete(0, null, DownloadContentProvider.FILES_CONVERSION_URI, where, selectionArgs);
        String[] taskIds = new String[]{file.getId()};
        ConnectionManager.deleteOfflineConvert(taskIds, null);
    }

    /**
     * Copies the metadata columns from the conversion row into a new download row; the filename is
     * limited to 120 characters. The FileToDownload is passed as the cookie so that
     * onInsertComplete can create the download task once the row exists.
     */
    private void insertDownloadToDB(String dstPath, OfflineConversionObject file, Cursor cursor) {
        String parentalCode = cursor.getString(cursor.getColumnIndex("parental_pin_code"));
        String url = ConnectionManager.getFileUri(mFileToDownload, parentalCode);
        String filename = Utils.getLimitLengthFileName(mFileToDownload.getFileName(), 120);
        long totalSize = Long.parseLong(mFileToDownload.getFileSize());
        byte[] poster = cursor.getBlob(cursor.getColumnIndex("poster"));

        ContentValues values = new ContentValues();
        values.put("videoId", cursor.getString(cursor.getColumnIndex("videoId")));
        values.put("videoType", cursor.getString(cursor.getColumnIndex("videoType")));
        values.put("title", cursor.getString(cursor.getColumnIndex("title")));
        values.put("tagline", cursor.getString(cursor.getColumnIndex("tagline")));
        values.put("date", cursor.getString(cursor.getColumnIndex("date")));
        values.put("genre", cursor.getString(cursor.getColumnIndex("genre")));
        values.put("director", cursor.getString(cursor.getColumnIndex("director")));
        values.put("writer", cursor.getString(cursor.getColumnIndex("writer")));
        values.put("cast", cursor.getString(cursor.getColumnIndex("cast")));
        values.put("summary", cursor.getString(cursor.getColumnIndex("summary")));
        values.put("fileId", mFileToDownload.getId());
        values.put("filename", filename);
        values.put("fileUrl", url);
        values.put("fileSize", mFileToDownload.getFileSize());
        values.put("downloadPath", dstPath);
        values.put("poster", poster);
        values.put("source_file_id", file.getFileId());
        values.put("source_video_profile", file.getVideoProfile());
        values.put("source_audio_id", file.getAudioId());
        values.put("parental_pin_code", parentalCode);

        FileToDownload fileToDownload = new FileToDownload(filename, url, dstPath, totalSize);

        mQueryHandler.startInsert(QueryHandler.INSERT_VIDEO_FOR_DOWNLOAD, fileToDownload, DownloadContentProvider.FILES_DOWNLOAD_URI, values);
    }

    private void checkAndDownloadSubtitle(final String dstPath, final Cursor cursor) {
        // The current file is captured because the callback may run after another downloadFile
        // call has replaced mFileToDownload. It is restored before downloadSubTitles reads the
        // field.
        final VideoItem.File subtitleOwnerFile = mFileToDownload;

        ConnectionManager.getSubtitleListV2(mFileId, new ConnectionManager.SubtitleV2Listener() {
            @Override
            public void onGetSubtitle(SubtitleV2Vo subtitleVo) {
                SubtitleV2Vo.SubtitleV2[] subtitleV2s = subtitleVo.getData();
                if (subtitleV2s.length > 0) {
                    mFileToDownload = subtitleOwnerFile;
                    downloadSubTitles(subtitleV2s, dstPath, cursor);
                } else {
                    IOUtils.closeSilently(cursor);
                }
            }

            @Override
            public void onGetError(int error) {
                IOUtils.closeSilently(cursor);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                IOUtils.closeSilently(cursor);
            }
        });
    }

    /**
     * Inserts one download row per subtitle URI, pairing the i-th URI with the i-th subtitle
     * entry. The filename is the part of the id after the last "/", so "dir/sub.srt" gives
     * "sub.srt", and an id without "/" is used whole. The size is stored as -1, and the cursor is
     * closed at the end in all cases.
     */
    private void downloadSubTitles(SubtitleV2Vo.SubtitleV2[] subtitleV2s, String dstPath, Cursor cursor) {
        String fileId = mFileToDownload.getId();

        if (subtitleV2s != null && subtitleV2s.length > 0) {
            boolean withInfo = true;
            List<Uri> subtitleUris = Utils.getSubtitleUris(fileId, withInfo, (SubtitleV2Vo.SubtitleV2[]) subtitleV2s);
            for (int i = 0; i < subtitleUris.size(); i++) {

                ContentValues values = new ContentValues();
                values.put("videoId", cursor.getString(cursor.getColumnIndex("videoId")));
                values.put("videoType", "subtitle");
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("tagline", cursor.getString(cursor.getColumnIndex("tagline")));
                values.put("date", cursor.getString(cursor.getColumnIndex("date")));
                values.put("genre", cursor.getString(cursor.getColumnIndex("genre")));
                values.put("director", cursor.getString(cursor.getColumnIndex("director")));
                values.put("writer", cursor.getString(cursor.getColumnIndex("writer")));
                values.put("cast", cursor.getString(cursor.getColumnIndex("cast")));
                values.put("summary", cursor.getString(cursor.getColumnIndex("summary")));
                // The parcel bytes of the file being downloaded are stored in the fileVo column of
                // each subtitle row.
                byte[] fileObfuscated = ParcelableUtil.marshall(mFileToDownload);
                values.put("fileVo", fileObfuscated);

                int fileNameStart = subtitleV2s[i].getId().lastIndexOf("/") + 1;
                String filename = subtitleV2s[i].getId().substring(fileNameStart);
                String url = subtitleUris.get(i).toString();
                values.put("fileId", mFileToDownload.getId());
                values.put("filename", Utils.getLimitLengthFileName(filename, 120));
                values.put("fileUrl", url);
                values.put("fileSize", "-1");
                values.put("downloadPath", dstPath);

                FileToDownload fileToDownload = new FileToDownload(filename, url, dstPath, -1);
                mQueryHandler.startInsert(QueryHandler.INSERT_SUBTITLE, fileToDownload, DownloadContentProvider.FILES_DOWNLOAD_URI, values);
            }
        }
        IOUtils.closeSilently(cursor);
    }

    /**
     * Carries what Utils.createDownloadTask needs from an insert request to its completion
     * callback; subtitles use a size of -1.
     */
    private static class FileToDownload {
        String fileName;
        String url;
        String path;
        long fileSize;

        FileToDownload(String fileName, String url, String path, long fileSize) {
            this.fileName = fileName;
            this.url = url;
            this.path = path;
            this.fileSize = fileSize;
        }
    }

    /**
     * Updates and deletes use token 0 and this class handles no completion for them, so only the
     * two insert tokens lead to download tasks.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private Context mContext;
        public static final int INSERT_VIDEO_FOR_DOWNLOAD = 1;
        public static final int INSERT_SUBTITLE = 2;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mContext = context;
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            if (INSERT_VIDEO_FOR_DOWNLOAD == token || INSERT_SUBTITLE == token) {
                FileToDownload fileToDownload = (FileToDownload) cookie;
                Utils.createDownloadTask(mContext, fileToDownload.fileName, fileToDownload.url, fileToDownload.path, fileToDownload.fileSize);
            }
        }
    }

    /**
     * Returns the same string for the five known states and "unknown" for any other. A null
     * voState throws a NullPointerException from the string switch.
     */
    public static String getConvertStateFromVo(String voState) {
        String convertState = "unknown";
        switch (voState) {
            case "wait":
                convertState = "wait";
                break;
            case "process":
                convertState = "process";
                break;
            case "error":
                convertState = "error";
                break;
            case "stop":
                convertState = "stop";
                break;
            case "done":
                convertState = "done";
                break;
        }
        return convertState;
    }
}
