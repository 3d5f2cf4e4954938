/*
 * Stores download and conversion records in a local SQLite database and exposes them through two
 * content URIs, each with a list form and a numeric id form. Every query, insert, update and
 * delete first maps the URI to a table with the shared matcher, then works on the single writable
 * database that onCreate opens. Updates and deletes on download rows can also drive the download
 * service. The matching rows are read before the write, so their current file URL can be passed
 * along. Change notifications go out on the URIs that query registers its cursors on, so open
 * cursors refresh after writes.
 */
package com.zalvono.dsvideo.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylibx.sydownloadmanager.services.DownloadForegroundService;

public class DownloadContentProvider extends ContentProvider {
    public static final String TAG = DownloadContentProvider.class.getSimpleName();

    public static final String DB_NAME = "download";
    /**
     * Raising this makes onUpgrade run from the stored version. Each case from 19 to 23 moves the
     * schema up one version, so a new schema change needs a case 24 together with this value set
     * to 25.
     */
    public static final int DATABASE_VERSION = 24;
    public static final String DOWNLOAD_TABLE = "download";
    public static final String CONVERSION_TABLE = "conversion";
    public static final String _ID = "_id";                 // The unique ID for a row
    public static final String VIDEO_ID = "videoId";
    public static final String VIDEO_TYPE = "videoType";    // The video type
    public static final String CAST = "cast";
    public static final String DIRECTOR = "director";       // string
    public static final String GENRE = "genre";
    public static final String REFERENCE = "reference";
    public static final String SUMMARY = "summary";         // The overview of the content
    public static final String TAGLINE = "tagline";         // The short description of the content
    public static final String TITLE = "title";             // The title of the content
    public static final String WRITER = "writer";           // string
    public static final String DATE = "date";               // string
    public static final String POSTER = "poster";           // blob
    public static final String FILE_ID = "fileId";          // string
    public static final String FILE_NAME = "filename";      // string
    public static final String FILE_URL = "fileUrl";        // string
    public static final String FILE_VO = "fileVo";          // blob
    public static final String FILE_SIZE = "fileSize";      // string
    public static final String DOWNLOAD_PATH = "downloadPath"; // string
    public static final String DOWNLOAD_SIZE = "downloadSize";          // string
    public static final String PROGRESS = "progress";
    public static final String STATUS = "status";           // The download status
    public static final String LAST_PLAY_POSITION = "lastPlayPosition";
    public static final String NEED_CODECS = "need_codecs";
    public static final String ERROR_CODE = "errorCode";
    public static final String PARENTAL_PIN_CODE = "parental_pin_code";

    // convert task fields
    public static final String CONVERT_TASK_ID = "convert_task_id";
    public static final String CONVERT_TASK_STATE = "convert_task_state";
    public static final String CONVERT_TASK_PROGRESS = "convert_task_progress";
    public static final String CONVERT_TASK_TIME_LEFT = "convert_task_time_left";
    public static final String CONVERT_TASK_OWNER = "convert_task_owner";
    public static final String CONVERT_TASK_CONVERTED_FILE_ID = "convert_task_converted_file_id";
    public static final String CONVERT_TASK_QUALITY = "convert_task_quality";
    public static final String CONVERT_TASK_DS_IP = "convert_task_ds_ip";

    public static final String SOURCE_FILE_ID = "source_file_id";
    public static final String SOURCE_VIDEO_PROFILE = "source_video_profile";
    public static final String SOURCE_AUDIO_ID = "source_audio_id";

    public static final String CONVERT_STATE_UNKNOWN = "unknown";
    public static final String CONVERT_STATE_NONE = "none";
    public static final String CONVERT_STATE_WAIT = "wait";
    public static final String CONVERT_STATE_PROCESS = "process";
    public static final String CONVERT_STATE_DONE = "done";
    public static final String CONVERT_STATE_ERROR = "error";
    public static final String CONVERT_STATE_STOP = "stop";

    private static final String BASE_PATH = "fileDownload";
    private static final String BASE_CONVERSION_PATH = "fileConversion";

    public static final Uri FILES_DOWNLOAD_URI = Uri.parse("content://com.zalvono.dsvideo/"
            + BASE_PATH);
    public static final Uri FILES_CONVERSION_URI = Uri.parse("content://com.zalvono.dsvideo/"
            + BASE_CONVERSION_PATH);

    private static final int DOWNLOAD_FILES = 1;
    private static final int DOWNLOAD_FILE_ID = 2;
    private static final int CONVERSION_FILES = 3;
    private static final int CONVERSION_FILE_ID = 4;

    /**
     * Full download schema, used only by DatabaseOpenHelper.onCreate on a fresh install; existing
     * databases get their later columns from onUpgrade instead, so a column added here also needs
     * an ALTER step. STATUS is limited by a check to five lowercase values, and rows lacking
     * videoId, videoType, fileId or fileUrl are rejected.
     */
    private static final String DOWNLOAD_CREATE_TABLE_COMMAND = "create table if not exists "
            + DOWNLOAD_TABLE + "(" + _ID + " integer primary key autoincrement, " +
            VIDEO_ID + " text not null, " +
            VIDEO_TYPE + " text not null, " +
            TITLE + " title, " +
            TAGLINE + " text, " +
            GENRE + " text, " +
            DATE + " text, " +
            REFERENCE + " text, " +
            DIRECTOR + " text, " +
            WRITER + " text, " +
            CAST + " text, " +
            SUMMARY + " text, " +
            POSTER + " blob, " +
            FILE_ID + " text not null, " +
            FILE_NAME + " text, " +
            FILE_URL + " text not null, " +
            FILE_VO + " blob, " +
            FILE_SIZE + " text, " +
            DOWNLOAD_PATH + " text, " +
            DOWNLOAD_SIZE + " text default 0, " +
            PROGRESS + " real default 0.0, " +
            STATUS + " text check( " +
            STATUS + " in ('" +
            "waiting" + "','" +
            "downloading" + "','" +
            "paused" + "','" +
            "completed" + "','" +
            "failed" + "') ) NOT NULL DEFAULT 'waiting', " +
            ERROR_CODE + " integer default 0, " +
            LAST_PLAY_POSITION + " text default 0, " +
            CONVERT_TASK_ID + " text, " +
            CONVERT_TASK_STATE + " text default " + "'" + CONVERT_STATE_NONE + "', " +
            CONVERT_TASK_PROGRESS + " real default 0.0, " +
            CONVERT_TASK_TIME_LEFT + " integer default 0, " +
            CONVERT_TASK_OWNER + " text, " +
            CONVERT_TASK_CONVERTED_FILE_ID + " text, " +
            SOURCE_FILE_ID + " text, " +
            SOURCE_VIDEO_PROFILE + " text, " +
            SOURCE_AUDIO_ID + " text, " +
            PARENTAL_PIN_CODE + " text " +
            ");";

    /**
     * Current conversion schema for fresh installs; it already holds NEED_CODECS and
     * PARENTAL_PIN_CODE, which upgraded databases receive from steps 23 and 22. An insert lacking
     * CONVERT_TASK_ID, CONVERT_TASK_QUALITY or CONVERT_TASK_DS_IP is rejected.
     */
    private static final String CONVERSION_CREATE_TABLE_COMMAND = "create table if not exists "
            + CONVERSION_TABLE + "(" + _ID + " integer primary key autoincrement, " +
            VIDEO_ID + " text not null, " +
            VIDEO_TYPE + " text not null, " +
            TITLE + " title, " +
            TAGLINE + " text, " +
            GENRE + " text, " +
            DATE + " text, " +
            REFERENCE + " text, " +
            DIRECTOR + " text, " +
            WRITER + " text, " +
            CAST + " text, " +
            SUMMARY + " text, " +
            POSTER + " blob, " +
            FILE_NAME + " text, " +
            ERROR_CODE + " integer default 0, " +
            NEED_CODECS + " text, " +
            CONVERT_TASK_ID + " text not null, " +
            CONVERT_TASK_STATE + " text default " + "'" + CONVERT_STATE_NONE + "', " +
            CONVERT_TASK_PROGRESS + " real default 0.0, " +
            CONVERT_TASK_TIME_LEFT + " integer default 0, " +
            CONVERT_TASK_OWNER + " text, " +
            CONVERT_TASK_CONVERTED_FILE_ID + " text, " +
            CONVERT_TASK_QUALITY + " text not null, " +
            CONVERT_TASK_DS_IP + " text not null, " +
            PARENTAL_PIN_CODE + " text " +
            ");";

    /**
     * Conversion table as created by upgrade step 21, without NEED_CODECS and PARENTAL_PIN_CODE;
     * steps 22 and 23 then add those two columns, so this text has to stay as it is for upgraded
     * databases to end up with the same columns as fresh ones.
     */
    private static final String CONVERSION_CREATE_TABLE_COMMAND_ORIGINAL = "create table if not exists "
            + CONVERSION_TABLE + "(" + _ID + " integer primary key autoincrement, " +
            VIDEO_ID + " text not null, " +
            VIDEO_TYPE + " text not null, " +
            TITLE + " title, " +
            TAGLINE + " text, " +
            GENRE + " text, " +
            DATE + " text, " +
            REFERENCE + " text, " +
            DIRECTOR + " text, " +
            WRITER + " text, " +
            CAST + " text, " +
            SUMMARY + " text, " +
            POSTER + " blob, " +
            FILE_NAME + " text, " +
            ERROR_CODE + " integer default 0, " +
            CONVERT_TASK_ID + " text not null, " +
            CONVERT_TASK_STATE + " text default " + "'" + CONVERT_STATE_NONE + "', " +
            CONVERT_TASK_PROGRESS + " real default 0.0, " +
            CONVERT_TASK_TIME_LEFT + " integer default 0, " +
            CONVERT_TASK_OWNER + " text, " +
            CONVERT_TASK_CONVERTED_FILE_ID + " text, " +
            CONVERT_TASK_QUALITY + " text not null, " +
            CONVERT_TASK_DS_IP + " text not null " +
            ");";

    /**
     * Used by every CRUD method to pick a table; the patterns are registered in the static block
     * at the end of the class.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private Context mContext;
    /**
     * Opened once in onCreate and shared by all methods for the provider's lifetime; no method
     * reopens it.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        DatabaseOpenHelper databaseOpenHelper =
                new DatabaseOpenHelper(getContext(), DB_NAME, null, DATABASE_VERSION);
        // Opening the database here runs the helper's onCreate or onUpgrade when the provider
        // starts, before any request is served.
        database = databaseOpenHelper.getWritableDatabase();
        return (database != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        // List and id URIs map to the same table, and the id segment is not added to the
        // selection, so only selection decides which rows come back. An unknown URI returns null
        // instead of throwing.
        switch (sURLMatcher.match(uri)) {
            case DOWNLOAD_FILES:
            case DOWNLOAD_FILE_ID:
                table = DOWNLOAD_TABLE;
                break;
            case CONVERSION_FILES:
            case CONVERSION_FILE_ID:
                table = CONVERSION_TABLE;
                break;
            default:
                Log.e(TAG, " unknown uri: " + uri);
                return null;
        }

        Cursor cursor = database.query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registering on the request URI means a notifyChange on it, or on an id URI below it such
        // as the one insert sends, marks this cursor for refresh.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Builds the schema on a fresh install and brings older databases forward one version at a
     * time.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase dbase) {
            // A fresh install gets the full current schema here, so none of the upgrade steps run
            // for it.
            dbase.execSQL(DOWNLOAD_CREATE_TABLE_COMMAND);
            dbase.execSQL(CONVERSION_CREATE_TABLE_COMMAND);
        }

        @Override
        public void onUpgrade(SQLiteDatabase dbase, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // v is the version reached so far; each pass runs the step for v in its own
            // transaction and raises v by one. Example: from 21 to 24 the loop runs steps 21, 22
            // and 23, then stops because v equals 24.
            int v = oldVersion;
            while (newVersion > v) {
                dbase.beginTransaction();
                boolean processed = true;
                switch (v) {
                    case 19:
                        // add two columns
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                DOWNLOAD_SIZE + " text default 0");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                LAST_PLAY_POSITION + " text default 0");
                        v++;
                        break;
                    case 20:
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_ID + " text");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_STATE + " text default " + "'" + CONVERT_STATE_NONE + "'");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_PROGRESS + " real default 0.0");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_TIME_LEFT + " integer default 0");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_OWNER + " text");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                CONVERT_TASK_CONVERTED_FILE_ID + " text");
                        v++;
                        break;
                    case 21:
                        // create table conversion
                        dbase.execSQL(CONVERSION_CREATE_TABLE_COMMAND_ORIGINAL);
                        // add column to download table
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                SOURCE_FILE_ID + " text");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                SOURCE_VIDEO_PROFILE + " text");
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                SOURCE_AUDIO_ID + " text");

                        v++;
                        break;
                    case 22:
                        // add download column
                        dbase.execSQL("ALTER TABLE " + DOWNLOAD_TABLE + " add column " +
                                PARENTAL_PIN_CODE + " text");
                        // add conversion column
                        try {
                            dbase.execSQL("ALTER TABLE " + CONVERSION_TABLE + " add column " +
                                    PARENTAL_PIN_CODE + " text");
                        } catch (SQLException e) {
                            Log.e(TAG, e.toString());
                        }
                        v++;
                        break;
                    // Final step, bringing the schema to version 24, the value of
                    // DATABASE_VERSION.
                    case 23:
                        // add conversion column
                        dbase.execSQL("ALTER TABLE " + CONVERSION_TABLE + " add column " +
                                NEED_CODECS + " text");
                        v++;
                        break;
                    // Versions with no step, such as those below 19, are passed over with no
                    // schema change. The empty transaction is still marked successful, so the
                    // enclosing upgrade transaction is kept.
                    default:
                        processed = true;
                        v++;
                        break;
                }
                if (processed) {
                    dbase.setTransactionSuccessful();
                }
                // Each step's transaction is ended before the next one begins, keeping begin and
                // end calls paired within a pass.
                dbase.endTransaction();
            }
        }
    }

    /**
     * Returns the new row's URI, built by appending the row id to the given URI. It returns null
     * for an unknown URI or any SQL failure, and no exception reaches the caller.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        try {
            String table;
            switch (sURLMatcher.match(uri)) {
                case DOWNLOAD_FILES:
                case DOWNLOAD_FILE_ID:
                    table = DOWNLOAD_TABLE;
                    break;
                case CONVERSION_FILES:
                case CONVERSION_FILE_ID:
                    table = CONVERSION_TABLE;
                    break;
                default:
                    Log.e(TAG, " unknown uri: " + uri);
                    return null;
            }

            // insertOrThrow turns a rejected row into an exception. A download row without
            // FILE_URL, for example, reaches the constraint catch below instead of yielding -1.
            long rowId = database.insertOrThrow(table, null, contentValues);
            // Autoincrement row ids start at 1, so a non-positive id is treated as a failure and
            // sent to the general SQLException handler.
            if (rowId > 0) {
                Uri entityUri = ContentUris.withAppendedId(uri, rowId);
                // Notifying on the id URI also reaches cursors registered on the list URI, since
                // the id URI lies beneath it.
                mContext.getContentResolver().notifyChange(entityUri, null);
                return entityUri;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } catch (SQLiteConstraintException e) {
            Log.i(TAG, "Ignoring constraint failure.", e);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException.", e);
        }
        return null;
    }

    /**
     * For download rows this may send pause, resume or re-download commands to
     * DownloadForegroundService before the write; conversion rows are only written. Returns the
     * number of rows changed, or -1 for an unknown URI.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        String table;
        switch (sURLMatcher.match(uri)) {
            case DOWNLOAD_FILES:
            case DOWNLOAD_FILE_ID:
                // check the status whether need to do thread work.
                String status = contentValues.getAsString(DownloadContentProvider.STATUS);
                String fileUrl = contentValues.getAsString(FILE_URL);
                boolean isNewTask = fileUrl == null || fileUrl.isEmpty() ? false : true;

                // Only paused and waiting, in any letter case, lead to a service call; other
                // statuses such as completed are just written. Example: waiting without FILE_URL
                // gives resume_task, and waiting with a FILE_URL gives add_task.
                String action = null;
                if (!TextUtils.isEmpty(status)) {
                    if (status.equalsIgnoreCase("paused")) {
                        action = "pause_task";
                    } else if (status.equalsIgnoreCase("waiting")) {
                        action = isNewTask ? "add_task" : "resume_task";
                    }
                }

                if (!TextUtils.isEmpty(action)) {
                    // The rows are read before the update below, so the FILE_URL read here is
                    // still the old URL the service knows each task by.
                    Cursor cursor = query(uri, null, selection, selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String downloadUrl = cursor.getString(cursor.getColumnIndex(
                                    DownloadContentProvider.FILE_URL));

                            // This branch is taken whenever the values carry a FILE_URL, whichever
                            // action was chosen. The old task and its folder are removed by the
                            // old URL, and a new task is then created from the new URL plus the
                            // row's stored name, path and size.
                            if (isNewTask) {
                                Intent intent = new Intent(getContext(),
                                        DownloadForegroundService.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "delete_task_with_folder");
                                bundle.putString("downloadUrl", downloadUrl);
                                intent.putExtras(bundle);
                                mContext.startService(intent);

                                // Reacquire download task
                                String fileName = cursor.getString(cursor.getColumnIndex(
                                        DownloadContentProvider.FILE_NAME));

                                String filePath = cursor.getString(cursor.getColumnIndex(
                                        DownloadContentProvider.DOWNLOAD_PATH));
                                // FILE_SIZE is a text column, so getLong relies on SQLite
                                // converting that text to a number.
                                long fileSize = cursor.getLong(cursor.getColumnIndex(
                                        DownloadContentProvider.FILE_SIZE));
                                Utils.createDownloadTask(mContext, fileName, fileUrl,
                                        filePath, fileSize);

                            } else {
                                // Otherwise the chosen action is sent with the row's URL, one
                                // service start for each matching row.
                                Intent intent = new Intent(getContext(),
                                        DownloadForegroundService.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("action", action);
                                bundle.putString("downloadUrl", downloadUrl);
                                intent.putExtras(bundle);
                                mContext.startService(intent);
                            }
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

                table = DOWNLOAD_TABLE;
                break;
            case CONVERSION_FILES:
            case CONVERSION_FILE_ID:
                table = CONVERSION_TABLE;
                break;
            default:
                Log.e(TAG, " unknown uri: " + uri);
                return -1;
        }

        // The update operation is possible after inserting operation.
        // Race condition will be occurred, it need to be handled.
        // The method is used "synchronized".
        int rowsUpdated;
        // Locking on the class object makes updates and deletes in every instance of this provider
        // run one at a time. Insert and query do not take this lock.
        synchronized (DownloadContentProvider.class) {
            rowsUpdated = database.update(table, contentValues, selection, selectionArgs);
            // Observers are notified even when no row matched the selection.
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * For download rows, each matching row's task and folder are removed through the service
     * before the rows are deleted. Returns the number of rows deleted, or -1 for an unknown URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        switch (sURLMatcher.match(uri)) {
            case DOWNLOAD_FILES:
            case DOWNLOAD_FILE_ID:
                table = DOWNLOAD_TABLE;

                // Find related downloading task, remove it via download services
                Cursor cursor = query(uri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String downloadUrl = cursor.getString(cursor.getColumnIndex(
                                DownloadContentProvider.FILE_URL));

                        Intent intent = new Intent(getContext(), DownloadForegroundService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "delete_task_with_folder");
                        bundle.putString("downloadUrl", downloadUrl);
                        intent.putExtras(bundle);
                        mContext.startService(intent);
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                break;
            case CONVERSION_FILES:
            case CONVERSION_FILE_ID:
                // Conversion rows are deleted without any service call.
                table = CONVERSION_TABLE;
                break;
            default:
                Log.e(TAG, " unknown uri: " + uri);
                return -1;
        }

        // The delete operation is possible after inserting operation.
        // Race condition will be occurred, it need to be handled.
        // The method is used "synchronized".
        int rowsDelete;
        // This is the same class lock as in update, so a delete cannot interleave with an update's
        // write and notification.
        synchronized (DownloadContentProvider.class) {
            rowsDelete = database.delete(table, selection, selectionArgs);
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return rowsDelete;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    static {
        // The authority is taken from the URI constants. The # pattern matches only a numeric
        // segment, so fileDownload/12 gives DOWNLOAD_FILE_ID while fileDownload/abc matches
        // nothing.
        sURLMatcher.addURI(FILES_DOWNLOAD_URI.getAuthority(), BASE_PATH, DOWNLOAD_FILES);
        sURLMatcher.addURI(FILES_DOWNLOAD_URI.getAuthority(), BASE_PATH + "/#", DOWNLOAD_FILE_ID);
        sURLMatcher.addURI(FILES_CONVERSION_URI.getAuthority(), BASE_CONVERSION_PATH,
                CONVERSION_FILES);
        sURLMatcher.addURI(FILES_CONVERSION_URI.getAuthority(), BASE_CONVERSION_PATH + "/#",
                CONVERSION_FILE_ID);
    }
}
