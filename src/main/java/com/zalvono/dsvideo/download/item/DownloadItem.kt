/*
 * Builds a download record from one row of a database cursor and turns its numeric error code into
 * a string resource id for display. fromCursor moves the cursor to the row, copies each named
 * column into a new DownloadItem, then passes the same cursor and row to
 * DownloadStatusItem.fromCursor, so the nested status object is read from that same row. Both
 * objects therefore carry the row's status and errorCode.
 */
package com.zalvono.dsvideo.download.item

import android.database.Cursor
import com.zalvono.dsvideo.R

data class DownloadItem(
        var videoType: String = "",
        var fileName: String = "",
        var fileUrl: String = "",
        var date: String = "",
        var posterBlob: ByteArray? = null,
        var downloadSize: String = "",
        var fileSize: String = "",
        var progress: Double = 0.0,
        var status: String = "",
        var errorCode: Int = 0,
        var downloadStatus: DownloadStatusItem? = null
) {

    /**
     * Zero counts as success and gives the finished message. Any other code picks a message by
     * group: for example, 408 gives the connection error, 403 the timeout message, and an unlisted
     * code such as 500 the unknown-error message.
     */
    val errorDisplayId: Int
        get() {
            var displayedErrorMessageId = R.string.error_unknow

            displayedErrorMessageId = if (errorCode != 0) {
                when (errorCode) {
                    401, 402, 405, 408 -> R.string.error_connection
                    403 -> R.string.error_timeout
                    404 -> R.string.str_error_invalid_pincode
                    406 -> R.string.error_file_exist
                    407 -> R.string.no_space
                    else -> R.string.error_unknow
                }

            } else {
                R.string.download_task_finished
            }

            return displayedErrorMessageId
        }

    companion object {
        /**
         * Lets Java callers reach fromCursor as a static method on DownloadItem.
         */
        @JvmStatic
        fun fromCursor(cursor: Cursor, itemPosition: Int): DownloadItem {
            /*
            Move the cursor to the requested row.
             */
            cursor.moveToPosition(itemPosition)

            val downloadItem = DownloadItem()

            downloadItem.videoType = cursor.getString(cursor.getColumnIndex("videoType"))
            downloadItem.fileName = cursor.getString(cursor.getColumnIndex("filename"))
            downloadItem.fileUrl = cursor.getString(cursor.getColumnIndex("fileUrl"))
            downloadItem.date = cursor.getString(cursor.getColumnIndex("date"))
            downloadItem.posterBlob = cursor.getBlob(cursor.getColumnIndex("poster"))
            downloadItem.downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"))
            downloadItem.fileSize = cursor.getString(cursor.getColumnIndex("fileSize"))
            downloadItem.progress = cursor.getDouble(cursor.getColumnIndex("progress"))
            downloadItem.status = cursor.getString(cursor.getColumnIndex("status"))
            downloadItem.errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"))
            // The nested status reads the same row again and moves the cursor to itemPosition,
            // where it already sits.
            downloadItem.downloadStatus = DownloadStatusItem.fromCursor(cursor, itemPosition)

            return downloadItem
        }
    }
}
