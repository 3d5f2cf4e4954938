/*
 * Reconciles the app's download table with the download manager's table and with the files on
 * disk. correctData queues work on an AsyncQueryHandler: two deletes of unfinished rows whose URL
 * lacks the current server address, then two queries. Their results come back to onQueryComplete
 * and are told apart by token. The download-manager query copies status and total size onto the
 * matching app rows by URL. The app-table query drops finished downloads whose file is gone and
 * refreshes the downloaded size and progress for files that exist. All of these operations are
 * asynchronous, and correctData does not wait for any of them.
 */
package com.zalvono.dsvideo.download;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylibx.synofile.SynoFile;

import org.apache.commons.lang3.math.NumberUtils;

public class CorrectContentProviderData {
    /**
     * Tokens that route each query result in onQueryComplete; the deletes and updates use token 0
     * and get no completion handling.
     */
    private static final int SYNO_DOWNLOAD_QUERY = 1;
    private static final int DOWNLOAD_QUERY = 2;
    public static void correctData(Context context) {
        AsyncQueryHandler handler = new QueryHandler(context.getContentResolver());

        // The pattern "%address%" keeps any row whose URL contains the current server address;
        // completed rows are kept whatever their server.
        handler.startDelete(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, "fileUrl not like ? and status != ? ", new String[]{"%" + ConnectionManager.getRealIp() + "%", "completed"});
        handler.startDelete(0, null, SynoDownloadContentProvider.DOWNLOAD_URI, "url not like ? and status != ? ", new String[]{"%" + ConnectionManager.getRealIp() + "%", "completed"});

        // Selects rows from the current server, or rows added by this app (appname equals its
        // package name), with all columns.
        handler.startQuery(SYNO_DOWNLOAD_QUERY, null, SynoDownloadContentProvider.DOWNLOAD_URI, null, "url like ? or appname = ? ", new String[]{"%" + ConnectionManager.getRealIp() + "%", context.getPackageName()}, null);
        // No selection, so every app row is checked against the disk.
        handler.startQuery(DOWNLOAD_QUERY, null, DownloadContentProvider.FILES_DOWNLOAD_URI, null, null, null, null);
    }

    private static class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // With a null cursor there is nothing to read, so the handler returns without changes.
            if (cursor == null) {
                return;
            }


            switch (token) {
                case SYNO_DOWNLOAD_QUERY:
                    try {
                        while (cursor.moveToNext()) {
                            String url, status;
                            Long totalSize;
                            status = cursor.getString(cursor.getColumnIndex("status"));
                            totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
                            url = cursor.getString(cursor.getColumnIndex("url"));
                            ContentValues values = new ContentValues();
                            values.put("status", status);
                            // The app table keeps the size as a string, so the long is converted
                            // here.
                            values.put("fileSize", Long.toString(totalSize));
                            // Matches by URL; when no app row has this URL, the update changes
                            // nothing.
                            startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, "fileUrl = ?", new String[]{url});
                        }
                    } finally {
                        // Closes the cursor even when reading a column throws.
                        cursor.close();
                    }
                    break;
                case DOWNLOAD_QUERY:
                    try {
                        while (cursor.moveToNext()) {
                            String filename, downloadPath, fileUrl, totalSize, status;
                            Long downloadLength;
                            Double progress;
                            int downloadFileColumnIndex = cursor.getColumnIndex("videoType");
                            String videoType = cursor.getString(downloadFileColumnIndex);
                            status = cursor.getString(cursor.getColumnIndex("status"));

                            fileUrl = cursor.getString(cursor.getColumnIndex("fileUrl"));
                            totalSize = cursor.getString(cursor.getColumnIndex("fileSize"));
                            filename = cursor.getString(cursor.getColumnIndex("filename"));
                            downloadPath = cursor.getString(cursor.getColumnIndex("downloadPath"));
                            // Path of the downloaded file: the download folder joined to its name
                            // with "/".
                            SynoFile file = new SynoFile(downloadPath + "/" + filename);
                            // A finished, non-subtitle row whose file is missing is removed from
                            // both tables; subtitle rows stay even without their file.
                            if (status.equalsIgnoreCase("completed") && !videoType.equalsIgnoreCase(Common.VideoType.SUBTITLE.toString()) && !file.exists()) {
                                startDelete(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, "fileUrl = ?", new String[]{fileUrl});
                                startDelete(0, null, SynoDownloadContentProvider.DOWNLOAD_URI, "url = ?", new String[]{fileUrl});
                            } else {
                                // Otherwise only rows with a file on disk are updated, and
                                // unfinished rows without a file are left alone.
                                if (file.exists()) {
                                    downloadLength = file.length();
                                    // Percent from the on-disk length: 50 MB of 200 MB gives 25.0.
                                    // A size not yet known (empty, non-numeric, 0 or -1) leaves the
                                    // stored progress as it is.
                                    long size = NumberUtils.toLong(totalSize);
                                    progress = (double) downloadLength / size * 100;
                                    ContentValues values = new ContentValues();
                                    values.put("downloadSize", Long.toString(downloadLength));
                                    if (size > 0) {
                                        values.put("progress", progress);
                                    }
                                    startUpdate(0, null, DownloadContentProvider.FILES_DOWNLOAD_URI, values, "fileUrl = ?", new String[]{fileUrl});
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    break;
            }
        }
    }
}
