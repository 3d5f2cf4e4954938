/*
 * Builds the per-row popup menu for a cursor-backed download list and carries out the chosen
 * action on the download tables through the content resolver. getPopupMenu copies the row into a
 * DownloadStatus and offers only the actions that fit its status string. A click routes to pause,
 * resume or a delete confirmation. State changes update the task row matched by its exact fileUrl,
 * then the subtitle rows that share its videoId, the current server IP and the file name stem.
 * Removal deletes files on disk as well as rows, and subclasses can use getStatusMessageResId to
 * turn a stored error code into a message.
 */
package com.zalvono.dsvideo.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ParentalControlCallback;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.video.VSErrorCode;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.lib.downloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;

/**
 * Base class for download cursor list adapter
 */
public abstract class DownloadCursorAdapter extends CursorAdapter {
    /**
     * Menu item ids that the click listener switches on, so each must stay distinct.
     */
    private static final int OPTION_PAUSE = 0;
    private static final int OPTION_REMOVE = 1;
    private static final int OPTION_RESUME = 2;
    /**
     * Set once at construction; when false, paused and failed rows get no resume item and can only
     * be deleted.
     */
    private boolean mIsLogin;

    public DownloadCursorAdapter(final Context context, final Cursor c,
                                 final int flags, final boolean isLogin) {
        super(context, c, flags);
        mIsLogin = isLogin;
    }

    /**
     * Falls back to the adapter's own cursor when the given one is null or closed. The row is read
     * once into a DownloadStatus, so the listener acts on the values seen when the menu was built,
     * not on later cursor changes. A status outside the five handled strings yields an empty menu.
     * Example: a "failed" row with mIsLogin true gets resume and then delete.
     */
    protected PopupMenu getPopupMenu(final Cursor cursor, final int position, final View anchor) {
        final Cursor adapterCursor = cursor == null || cursor.isClosed() ? getCursor() : cursor;
        final DownloadStatus downloadStatus = new DownloadStatus(adapterCursor, position);
        final String status = downloadStatus.getStatus();
        final PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        final Menu menu = popupMenu.getMenu();
        if (status.equalsIgnoreCase("waiting") ||
                status.equalsIgnoreCase("downloading")) {
            menu.add(Menu.NONE, OPTION_PAUSE, Menu.NONE, R.string.pause);
            menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete);
        } else if (status.equalsIgnoreCase("paused")) {
            if (mIsLogin) {
                menu.add(Menu.NONE, OPTION_RESUME, Menu.NONE, R.string.resume);
            }
            menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete);
        } else if (status.equalsIgnoreCase("completed")) {
            menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete);
        } else if (status.equalsIgnoreCase("failed")) {
            if (mIsLogin) {
                menu.add(Menu.NONE, OPTION_RESUME, Menu.NONE, R.string.resume);
            }
            menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete);
        }
        // Returns true for every item, so the click counts as handled even for an id the switch
        // does not list.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case OPTION_PAUSE:
                        pauseDownloadTask(downloadStatus);
                        break;
                    case OPTION_RESUME:
                        resumeDownloadTask(downloadStatus);
                        break;
                    case OPTION_REMOVE:
                        showRemoveAlertDialog(downloadStatus);
                        break;
                }
                return true;
            }
        });
        return popupMenu;
    }

    /**
     * Checks the copied status again; any status other than waiting or downloading is left
     * unchanged.
     */
    private void pauseDownloadTask(final DownloadStatus downloadStatus) {
        final String status = downloadStatus.getStatus();
        if (status.equalsIgnoreCase("waiting")
                || status.equalsIgnoreCase("downloading")) {
            setDownloadTaskState(downloadStatus, "paused");
        }
    }

    /**
     * A paused task, or a failed task with any code but 404, is set back to waiting after the
     * session id is pushed to the download manager. A 404 failure goes through the parental PIN
     * dialog instead, which rewrites the URL before requeueing. Any other status does nothing.
     */
    private void resumeDownloadTask(final DownloadStatus downloadStatus) {
        final String status = downloadStatus.getStatus();
        if (status.equalsIgnoreCase("paused")) {
            Utils.updateSidIntoDownloadManager(mContext);
            setDownloadTaskState(downloadStatus, "waiting");
        } else if (status.equalsIgnoreCase("failed")) {
            int errorCode = downloadStatus.getErrorCode();
            // need parental pin code
            if (errorCode == 404) {
                handleResumeParentalPinError(downloadStatus.getUrl(), downloadStatus.getParentalPINCode());
            } else {
                Utils.updateSidIntoDownloadManager(mContext);
                setDownloadTaskState(downloadStatus, "waiting");
            }
        }
    }

    /**
     * Updates the task row whose fileUrl equals the copied URL, then gives its subtitle rows the
     * same state so they move together.
     */
    private void setDownloadTaskState(final DownloadStatus downloadStatus, final String state) {
        final ContentValues values = new ContentValues();
        values.put("status", state);
        mContext.getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI,
                values, "fileUrl" + "=" +
                        DatabaseUtils.sqlEscapeString(downloadStatus.getUrl()), null);
        setSubtitlesTaskStatus(downloadStatus.getVideoId(), downloadStatus.getFileName(), state);
    }

    private void setSubtitlesTaskStatus(final String videoId, final String filename, final String state) {
        // Strips the last extension, e.g. "movie.mkv" gives "movie", so the LIKE pattern "movie%"
        // covers "movie.srt" and "movie.en.srt". A file name without a dot is used whole.
        final String fileHead = filename.lastIndexOf('.') < 0 ? filename
                : filename.substring(0, filename.lastIndexOf('.'));
        // Matches subtitle rows of the same video whose URL contains the current server IP and
        // whose file name starts with the stem; removeSubtitles builds the identical filter, so
        // the two must change together.
        final String selection = "videoId" + " = " + DatabaseUtils.sqlEscapeString(videoId) +
                " and " + "fileUrl" +
                " like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") +
                " and " + "filename" + " like " +
                DatabaseUtils.sqlEscapeString(fileHead + "%") +
                " and " + "videoType" + " = " +
                DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());

        final ContentValues values = new ContentValues();
        values.put("status", state);
        mContext.getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI,
                values, selection, null);
    }

    /**
     * Requeues the task only when a PIN is entered. The row, found by its old URL, is set to
     * waiting, the new PIN is stored and its fileUrl is rewritten. Cancel and skip leave the row
     * as it was.
     */
    protected void handleResumeParentalPinError(final String url, final String origPINCode) {
        Utils.showParentalControlDialog(mContext,
                VSErrorCode.getErrStr(1400),
                mContext.getString(android.R.string.ok),
                mContext.getString(android.R.string.cancel),
                null,
                new ParentalControlCallback() {
                    @Override
                    public void OnPinCodeEntered() {
                        Utils.updateSidIntoDownloadManager(mContext);
                        ContentValues values = new ContentValues();
                        values.put("status",
                                "waiting");
                        values.put("parental_pin_code",
                                Common.getParentalPinCode());

                        // Example: with original PIN 1234 and new PIN 5678, the substring
                        // pin="1234" in the URL becomes pin="5678"; if the old token is absent,
                        // pin="5678" is appended to the end of the URL.
                        String origPINStr = String.format("pin=\"%s\"", origPINCode);
                        String pinStr = String.format("pin=\"%s\"", Common.getParentalPinCode());
                        String newUrl;
                        if (url.contains(origPINStr)) {
                            newUrl = url.replace(origPINStr, pinStr);
                        } else {
                            newUrl = url + pinStr;
                        }

                        // The where clause below still uses the old url, so the row is found in
                        // the same update that changes its fileUrl.
                        values.put("fileUrl", newUrl);
                        mContext.getContentResolver()
                                .update(DownloadContentProvider.FILES_DOWNLOAD_URI, values,
                                "fileUrl" + "=" +
                                        DatabaseUtils.sqlEscapeString(url), null);
                    }

                    @Override
                    public void OnCanceled() {
                    }

                    @Override
                    public void OnSkipped() {
                    }
                });
    }

    /**
     * Deletion runs only from the positive button; the negative button has no listener and just
     * closes the dialog.
     */
    private void showRemoveAlertDialog(final DownloadStatus downloadStatus) {
        new AlertDialog.Builder(mContext).setTitle(downloadStatus.getFileName())
                .setMessage(R.string.str_delete_selected_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        removeDownloadTask(downloadStatus);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Order matters: the file and task row go first, then subtitles, then this task's
     * download-manager entry.
     */
    private void removeDownloadTask(final DownloadStatus downloadStatus) {
        // delete file
        FileUtils.rmDir(mContext, new File(downloadStatus.getPath()), true);
        //delete row
        mContext.getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI,
                "fileUrl" + "=" +
                        DatabaseUtils.sqlEscapeString(downloadStatus.getUrl()), null);
        // Uses the videoId and file name from the copy, which stay available after the task row
        // has been deleted.
        removeSubtitles(downloadStatus.getVideoId(), downloadStatus.getFileName());
        //delete download manager entry of this task
        mContext.getContentResolver()
                .delete(SynoDownloadContentProvider.DOWNLOAD_URI,
                        "url" + "=" +
                                DatabaseUtils.sqlEscapeString(downloadStatus.getUrl()), null);
    }

    /**
     * Same filter as setSubtitlesTaskStatus. Files go before rows because deleteSubtitlesFiles
     * reads the file names from those rows.
     */
    private void removeSubtitles(final String videoId, final String filename) {
        final String fileHead = filename.lastIndexOf('.') < 0 ? filename
                : filename.substring(0, filename.lastIndexOf('.'));
        final String selection = "videoId" + " = " + DatabaseUtils.sqlEscapeString(videoId) +
                " and " + "fileUrl" +
                " like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") +
                " and " + "filename" + " like " +
                DatabaseUtils.sqlEscapeString(fileHead + "%") +
                " and " + "videoType" + " = " +
                DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());

        deleteSubtitlesFiles(selection);
        mContext.getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI, selection, null);
    }

    /**
     * Deletes each file named by a matching row from the shared subtitles folder and closes the
     * cursor even if a deletion throws. It then removes that folder if nothing is left in it. A
     * null cursor skips the loop, but the folder check still runs.
     */
    private void deleteSubtitlesFiles(final String selection) {
        final Cursor subtitles = mContext.getContentResolver()
                .query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                        new String[]{"filename"},
                        selection, null, null);
        try {
            if (subtitles != null) {
                while (subtitles.moveToNext()) {
                    String subtitlesFile = subtitles.getString(0); //filename
                    FileUtils.deleteFile(mContext,
                            new File(Common.MXPLAYER_DEFAULT_SUBTITLES_URI + "/" + subtitlesFile));
                }
            }
        } finally {
            IOUtils.closeSilently(subtitles);
        }
        final File subtitlesFolder = new File(Common.MXPLAYER_DEFAULT_SUBTITLES_URI);
        // The folder is removed only when it is a directory with no entries left.
        if (subtitlesFolder.isDirectory() && subtitlesFolder.list().length == 0) {
            FileUtils.rmDir(mContext, subtitlesFolder, true);
        }
    }

    /**
     * Maps a task's stored error code to a string resource. 0 gives the finished text, and 401,
     * 402, 405 and 408 share the connection error. Any unlisted code, negatives included, falls to
     * the unknown-error text. Example: 403 gives the timeout message and 404 the invalid PIN
     * message.
     */
    protected int getStatusMessageResId(final int errorCode) {
        switch (errorCode) {
            case 0:
                return R.string.download_task_finished;
            case 401:
            case 402:
            case 405:
            case 408:
                return R.string.error_connection;
            case 403:
                return R.string.error_timeout;
            case 406:
                return R.string.error_file_exist;
            case 404:
                return R.string.str_error_invalid_pincode;
            case 407:
                return R.string.no_space;
            default:
                return R.string.error_unknow;
        }
    }

    /**
     * Holds a copy of one row's columns taken at construction, so later cursor moves or requeries
     * do not change what a menu action works on.
     */
    protected class DownloadStatus {
        private String mStatus;
        private String mUrl;
        private String mVideoId;
        private String mFileName;
        private String mPath;
        private String mParentalPINCode;
        private int mErrorCode;

        DownloadStatus(final Cursor adapterCursor, final int position) {
            // Same null-or-closed fallback as getPopupMenu. The position must be valid for the
            // cursor used, because the reads below assume the move succeeded.
            Cursor newAdapterCursor = adapterCursor == null || adapterCursor.isClosed() ? getCursor() : adapterCursor;
            newAdapterCursor.moveToPosition(position);

            mStatus = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("status"));
            mUrl = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("fileUrl"));
            mVideoId = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("videoId"));
            mFileName = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("filename"));
            mPath = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("downloadPath"));
            mParentalPINCode = newAdapterCursor
                    .getString(newAdapterCursor
                            .getColumnIndex("parental_pin_code"));
            mErrorCode = newAdapterCursor
                    .getInt(newAdapterCursor
                            .getColumnIndex("errorCode"));
        }

        public String getStatus() {
            return mStatus;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getVideoId() {
            return mVideoId;
        }

        public String getFileName() {
            return mFileName;
        }

        public String getPath() {
            return mPath;
        }

        public String getParentalPINCode() {
            return mParentalPINCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }
}
