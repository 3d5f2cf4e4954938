/*
 * Polls the server's offline conversion task list, mirrors it into the conversion table, and turns
 * finished conversions into downloads. onCreate starts a HandlerThread whose handler runs
 * PollingCallback. Each MSG_LIST poll checks the local table with hasTaskInDb, calls
 * listOfflineConvert, updates each task row, deletes rows the server no longer lists and schedules
 * the next poll after POLLING_INTERVAL. A task reported done with a produced file goes through
 * checkIfNeedDownload, downloadFile, insertDownloadToDB and checkAndDownloadSubtitle, which share
 * mFileToDownload and one cursor over the conversion row; QueryHandler starts the real download
 * task once each insert completes.
 */
package com.zalvono.dsvideo.download;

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
import android.util.Log;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.ParcelableUtil;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.offline.OfflineConversionObject;
import com.zalvono.dsvideo.vos.offline.OfflineConversionVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.sydownloadmanager.utils.StorageUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.util.ArrayList;
import java.util.List;

public class OfflineConversionMonitorService extends Service {
    public static final String TAG = OfflineConversionMonitorService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static OfflineConversionMonitorService instance;

    private static final int POLLING_INTERVAL_SHORT = 2000;
    private static final int POLLING_INTERVAL_LONG = 5 * 60 * 1000;
    /**
     * Static, so the chosen interval outlives this instance; it starts at 300000 ms and drops to
     * 2000 ms only through setPollingIntervalShort.
     */
    private static int POLLING_INTERVAL = POLLING_INTERVAL_LONG;

    private static final int MSG_LIST = 0;

    private AsyncQueryHandler mQueryHandler;

    private HandlerThread mPollingThread;
    private Handler mPollingHandler;

    private VideoItem.File mFileToDownload;
    private String mFileId;

    /**
     * Counts consecutive list failures; every successful list response resets it to 0.
     */
    private int mConnectFailCount = 0;

    public static OfflineConversionMonitorService getInstance() {
        return instance;
    }

    /**
     * Switching to short also drops any pending poll and polls at once, so the faster rate takes
     * effect now; switching to long only changes the delay used when the next poll is scheduled.
     */
    public void setPollingIntervalShort(boolean shortInterval) {
        if (shortInterval) {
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

        mPollingThread = new HandlerThread("Offline conversion polling");
        mPollingThread.start();
        // Every poll runs PollingCallback on this background thread, so the synchronous query in
        // hasTaskInDb stays off the main thread.
        mPollingHandler = new Handler(mPollingThread.getLooper(), new PollingCallback());
        mQueryHandler = new QueryHandler(this);

        // The first poll runs at once; later ones are scheduled from the list callbacks.
        mPollingHandler.sendEmptyMessage(MSG_LIST);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Pending polls are removed before the looper quits, so none runs after destruction.
        mPollingHandler.removeMessages(MSG_LIST);
        mPollingThread.quit();
    }

    private class PollingCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIST:
                    // With no active conversion row for this server and account there is nothing
                    // to watch, so the service stops without calling the server.
                    if (!hasTaskInDb()) {
                        stopSelf();
                        break;
                    }

                    ConnectionManager.listOfflineConvert(new ConnectionManager.OnListOfflineConvertListener() {
                        @Override
                        public void onListOfflineConvert(OfflineConversionVo offlineConversionVo) {
                            // A successful response ends any failure streak.
                            mConnectFailCount = 0;
                            List<OfflineConversionObject> objects = offlineConversionVo.getTasks();
                            List<String> existIdList = new ArrayList<String>();
                            // An empty server list means no task exists any more:
                            // removeUnExistTasks with an empty ID list deletes every row for this
                            // server and account before stopping.
                            if (objects.size() <= 0) {
                                removeUnExistTasks(existIdList);
                                stopSelf();
                                return;
                            }

                            // The table is checked again after the response, since rows may have
                            // been removed while the request was pending.
                            if (!hasTaskInDb()) {
                                stopSelf();
                                return;
                            }

                            // When every listed task is in error, for example three tasks all
                            // reporting "error", the count reaches 3 on the last one, 3 - 3 = 0
                            // and the service stops, skipping the cleanup and the next poll.
                            int errorStateCount = 0;
                            for (OfflineConversionObject object : objects) {
                                existIdList.add(object.getId());
                                OfflineConversionObject.OfflineConversionStatus convertStatus = object.getStatus();
                                ContentValues contentValues = new ContentValues();
                                String state = getConvertStateFromVo(convertStatus.getState());
                                float progress = convertStatus.getProgress();
                                int timeLeft = convertStatus.getTimeLeft();
                                contentValues.put("convert_task_state", state);
                                contentValues.put("convert_task_progress", progress);
                                contentValues.put("convert_task_time_left", timeLeft);

                                // The stored owner is what hasTaskInDb and removeUnExistTasks
                                // compare with Common.getCurrentAccount; a name with "@" goes
                                // through removeLdapUserSuffix, otherwise one with "\" goes
                                // through removeDomainUserPrefix.
                                String ownerName = convertStatus.getOwnerName();
                                if (ownerName.contains("@")) {
                                    ownerName = Common.removeLdapUserSuffix(ownerName);
                                } else if (ownerName.contains("\\")) {
                                    ownerName = Common.removeDomainUserPrefix(ownerName);
                                }
                                contentValues.put("convert_task_owner", ownerName);
                                contentValues.put("errorCode", convertStatus.getError());
                                // Codecs are stored as one comma-joined string, so ["a", "b"]
                                // becomes "a,b".
                                contentValues.put("need_codecs", String.join(",", convertStatus.getNeedCodecs()));

                                // Updates and removeUnExistTasks match the IP exactly, while
                                // hasTaskInDb matches it with like.
                                String selection = "convert_task_ds_ip = ? and " +
                                        "convert_task_id = ? ";
                                String[] selectionArgs = new String[] {
                                        ConnectionManager.getRealIp(),
                                        object.getId()
                                };
                                // Runs asynchronously through mQueryHandler and only touches the
                                // row with this task ID on the current server.
                                mQueryHandler.startUpdate(0, null,
                                        DownloadContentProvider.FILES_CONVERSION_URI,
                                        contentValues,
                                        selection,
                                        selectionArgs);
                                if (state.equals("done")) {
                                    // A done task starts a download only when the server reports a
                                    // produced file with a size, since downloadFile parses that
                                    // size.
                                    if (object.getProducedFileVo() != null &&
                                            object.getProducedFileVo().getFilesize() != null) {
                                        checkIfNeedDownload(object);
                                    }

                                } else if (state.equals("error")) {
                                    errorStateCount++;
                                    if (objects.size() - errorStateCount <= 0) {
                                        stopSelf();
                                        return;
                                    }
                                }
                            }

                            // Deletes rows for this server and account whose ID was not in this
                            // response.
                            removeUnExistTasks(existIdList);

                            mPollingHandler.removeMessages(MSG_LIST);
                            // Drops any queued poll before scheduling the next one, so polls do
                            // not pile up.
                            mPollingHandler.sendEmptyMessageDelayed(MSG_LIST, POLLING_INTERVAL);
                        }

                        @Override
                        public void onGetError(int status) {

                            // Status 4 and 105 stop the service at once with no retry.
                            if (status == 4 ||
                                    status == 105) {
                                stopSelf();
                            } else {
                                // Other errors retry after POLLING_INTERVAL; a success in between
                                // resets the count at the start of onListOfflineConvert.
                                mConnectFailCount++;
                                // retry until 10 consecutive failures
                                if (mConnectFailCount >= 10) {
                                    stopSelf();
                                } else {
                                    mPollingHandler.removeMessages(MSG_LIST);
                                    mPollingHandler.sendEmptyMessageDelayed(MSG_LIST, POLLING_INTERVAL);
                                }
                            }

                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                            // A certificate fingerprint error stops polling with no retry.
                            stopSelf();
                        }
                    });
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private boolean hasTaskInDb() {
        List<String> localSelectionArgs = new ArrayList<>();
        localSelectionArgs.add("%" + ConnectionManager.getRealIp() + "%");
        localSelectionArgs.add(Common.getCurrentAccount(OfflineConversionMonitorService.this));
        String localSelectionString = "convert_task_ds_ip like ? " + " and " +
                "convert_task_owner = ? ";
        // Queries synchronously on the calling thread, which is the polling thread for MSG_LIST;
        // rows in state none do not count.
        Cursor cursor = OfflineConversionMonitorService.this.getContentResolver().query(DownloadContentProvider.FILES_CONVERSION_URI,
                null,
                "convert_task_state != 'none' " + " and " + localSelectionString,
                localSelectionArgs.toArray(new String[0]),
                null);
        // A null cursor counts as no task.
        boolean hasTask = cursor != null && cursor.getCount() > 0;
        IOUtils.closeSilently(cursor);
        return hasTask;
    }

    /**
     * Adds one "!= ?" clause per ID. With IDs "7" and "9", the args are IP, account, "7",
     * "9". An empty list deletes every row for this server and account.
     */
    private void removeUnExistTasks(List<String> existIdList) {
        // The IP and account args come first, in the order of the two leading placeholders built
        // below.
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(ConnectionManager.getRealIp());
        selectionArgs.add(Common.getCurrentAccount(OfflineConversionMonitorService.this));

        String selectionString = "";
        for (String id : existIdList) {
            selectionString += " and convert_task_id != ?";
            selectionArgs.add(id);
        }

        // The per-ID clauses are appended after the server and account clauses, keeping
        // placeholders and args in step.
        selectionString = "convert_task_ds_ip = ? " + " and " + "convert_task_owner = ? " + selectionString;
        mQueryHandler.startDelete(0, null,
                DownloadContentProvider.FILES_CONVERSION_URI,
                selectionString,
                selectionArgs.toArray(new String[0]));
    }

    /**
     * The cursor is handed on to downloadFile. downloadFile, the subtitle callbacks or
     * downloadSubTitles close it.
     */
    private void checkIfNeedDownload(OfflineConversionObject object) {
        String selection = "convert_task_ds_ip = ? and convert_task_id = ? ";
        String[] selectionArgs = new String[] {ConnectionManager.getRealIp(), object.getId()};
        Cursor cursor = getContentResolver().query(DownloadContentProvider.FILES_CONVERSION_URI,
                null,
                selection,
                selectionArgs,
                null);
        try {
            // Only the first matching row is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                downloadFile(object, cursor);
            } else {
                IOUtils.closeSilently(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeSilently(cursor);
        }
    }

    private void downloadFile(OfflineConversionObject object, Cursor cursor) {
        // Kept in fields because checkAndDownloadSubtitle and downloadSubTitles read them later;
        // the next done task in the same poll overwrites them.
        mFileToDownload = VideoItem.File.createFromVideoVo(object.getProducedFileVo());
        mFileId = mFileToDownload.getId();
        long fileSize = Long.parseLong(mFileToDownload.getFileSize());
        SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
        String downloadPath = prefs.getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
        // Compares the whole file size with the free space at the chosen path; when it does not
        // fit, nothing is downloaded and the conversion is kept.
        if (fileSize > StorageUtils.getAvailableStorage(downloadPath)) {
            Log.e(TAG, " no_space ");
            IOUtils.closeSilently(cursor);
            return;
        }

        String title = cursor.getString(cursor.getColumnIndex("title"));
        // Each of \ / " : * ? > < | in the title becomes _, so "A/B: C" gives "A_B_ C".
        String filename = title.replaceAll("([\\\\/\":\\*\\?><\\|])", "_");

        SynoFile folder = new SynoFile(downloadPath + "/" + filename);
        // Picks the first free folder name by appending a counter with no separator: if "A_B"
        // exists, "A_B1" is tried, then "A_B2".
        int count = 0;
        while (folder.exists()) {
            count++;
            folder = new SynoFile(downloadPath + "/" + filename + count);
        }
        // If mkdir fails, nothing is inserted and the conversion is left in place.
        boolean rc = folder.mkdir();
        if (!rc) {
            Log.e(TAG, " filename_illegal ");
            IOUtils.closeSilently(cursor);
            return;
        }

        downloadPath = folder.getAbsolutePath();
        // The download row is inserted before the subtitle lookup, and both read the same cursor,
        // so it stays open until downloadSubTitles or a subtitle callback closes it.
        insertDownloadToDB(downloadPath, object, cursor);

        checkAndDownloadSubtitle(downloadPath, cursor);

        // delete conversion from DB
        String selection = "convert_task_ds_ip = ? and convert_task_id = ?  ";
        String[] selectionArgs = new String[] {ConnectionManager.getRealIp(), object.getId()};
        // The local conversion row and the server task are deleted right after the download is
        // queued, without waiting for the insert or subtitle requests to finish.
        mQueryHandler.startDelete(0, null,
                DownloadContentProvider.FILES_CONVERSION_URI,
                selection,
                selectionArgs);

        // delete conversion in server
        ConnectionManager.deleteOfflineConvert(new String[] {object.getId()}, null);
    }

    /**
     * Passed as the insert cookie so onInsertComplete can start the download with these values
     * once the row exists.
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

    private void insertDownloadToDB(final String downloadPath, OfflineConversionObject object, Cursor cursor) {
        // The PIN code goes into both the file URL and the new row.
        String parentalPinCode = cursor.getString(cursor.getColumnIndex("parental_pin_code"));
        String url = ConnectionManager.getFileUri(mFileToDownload, parentalPinCode);
        // The name is cut to at most 120 characters by Utils.getLimitLengthFileName.
        String fileName = Utils.getLimitLengthFileName(mFileToDownload.getFileName(), 120);
        long fileSize = Long.parseLong(mFileToDownload.getFileSize());

        // The poster and metadata columns are copied from the conversion row, so the download row
        // keeps them after the conversion row is deleted.
        byte[] imageByte = cursor.getBlob(cursor.getColumnIndex("poster"));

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
        values.put("filename", fileName);
        values.put("fileUrl", url);
        values.put("fileSize", mFileToDownload.getFileSize());
        values.put("downloadPath", downloadPath);
        values.put("poster", imageByte);
        values.put("source_file_id", object.getFileId());
        values.put("source_video_profile", object.getVideoProfile());
        values.put("source_audio_id", object.getAudioId());
        values.put("parental_pin_code", parentalPinCode);

        FileToDownload fileToDownload = new FileToDownload(fileName, url, downloadPath, fileSize);
        // The download task itself is created in onInsertComplete, after the row exists.
        mQueryHandler.startInsert(QueryHandler.INSERT_VIDEO_FOR_DOWNLOAD, fileToDownload, DownloadContentProvider.FILES_DOWNLOAD_URI, values);
    }

    /**
     * The token tells onInsertComplete which insert finished; both known tokens start a download
     * task from the FileToDownload cookie, and any other token is ignored.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        public static final int INSERT_VIDEO_FOR_DOWNLOAD = 1;
        public static final int INSERT_SUBTITLE = 2;

        private final Context mContext;
        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mContext = context;
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            switch(token) {
                case INSERT_VIDEO_FOR_DOWNLOAD:
                    FileToDownload fileToDownload = (FileToDownload)cookie;
                    Utils.createDownloadTask(mContext, fileToDownload.fileName, fileToDownload.url, fileToDownload.path, fileToDownload.fileSize);
                    break;
                case INSERT_SUBTITLE:
                    fileToDownload = (FileToDownload)cookie;
                    Utils.createDownloadTask(mContext, fileToDownload.fileName, fileToDownload.url, fileToDownload.path, fileToDownload.fileSize);
                    break;
                default:
            }

        }

    }

    private void checkAndDownloadSubtitle(final String downloadPath, final Cursor cursor) {
        // Captures the file now, because another done task may replace mFileToDownload before the
        // subtitle list returns; it is restored just before downloadSubTitles reads it.
        final VideoItem.File subtitleOwnerFile = mFileToDownload;
        ConnectionManager.getSubtitleListV2(mFileId, new ConnectionManager.SubtitleV2Listener() {
            @Override
            public void onGetSubtitle(SubtitleV2Vo vo) {
                SubtitleV2Vo.SubtitleV2[] subtitleList = vo.getData();
                if (subtitleList.length > 0) {
                    mFileToDownload = subtitleOwnerFile;
                    downloadSubTitles(subtitleList, downloadPath, cursor);
                    return;
                }

                // With no subtitles, or on either error below, the cursor is closed here because
                // nothing else will read it.
                IOUtils.closeSilently(cursor);
            }

            @Override
            public void onGetError(int status) {
                IOUtils.closeSilently(cursor);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                IOUtils.closeSilently(cursor);
            }
        });
    }

    private void downloadSubTitles(SubtitleV2Vo.SubtitleV2[] subtitles, String downloadPath, Cursor cursor) {
        String videoId = mFileToDownload.getId();

        if (subtitles != null && subtitles.length > 0) {

            // The i-th URI is paired with the i-th subtitle by position.
            List<Uri> uriList = Utils.getSubtitleUris(videoId, true, subtitles);
            for (int index = 0; index < uriList.size(); index++) {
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
                // The marshalled video file is stored with each subtitle row.
                values.put("fileVo", ParcelableUtil.marshall(mFileToDownload));

                String fileName = subtitles[index].getId();
                // Keeps the part after the last "/": "dir/sub/en.srt" gives "en.srt"; with no "/",
                // lastIndexOf returns -1, start is 0 and the whole ID is kept.
                int start = fileName.lastIndexOf("/") + 1;
                fileName = fileName.substring(start);

                String url = uriList.get(index).toString();
                values.put("fileId", mFileToDownload.getId());
                values.put("filename", Utils.getLimitLengthFileName(fileName, 120));
                values.put("fileUrl", url);
                // The subtitle size is unknown, so -1 is stored and passed to the download task.
                values.put("fileSize", "-1");
                values.put("downloadPath", downloadPath);

                FileToDownload fileToDownload = new FileToDownload(fileName, url, downloadPath, -1);
                mQueryHandler.startInsert(QueryHandler.INSERT_SUBTITLE, fileToDownload, DownloadContentProvider.FILES_DOWNLOAD_URI, values);
            }
        }
        // Closes the cursor on every path, ending the use that began when downloadFile handed it
        // on.
        IOUtils.closeSilently(cursor);
    }

    /**
     * Maps the five known server states to the same strings and anything else to "unknown"; the
     * result is stored as convert_task_state and compared with "done" and "error" during each
     * poll.
     */
    public static String getConvertStateFromVo(String state) {
        String result;

        switch (state) {
            case "process":
                result = "process";
                break;
            case "wait":
                result = "wait";
                break;
            case "done":
                result = "done";
                break;
            case "error":
                result = "error";
                break;
            case "stop":
                result = "stop";
                break;
            default:
                result = "unknown";
                break;
        }

        return result;
    }
}
