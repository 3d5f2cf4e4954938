/*
 * Holds the state of one download as read from a single cursor row: its source url, saved path,
 * video id, parental PIN and error code. fromCursor moves the cursor to the given row and fills
 * each field from a named column.
 */
package com.zalvono.dsvideo.download.item

import android.database.Cursor

data class DownloadStatusItem(
        var status: String = "",
        var url: String = "",
        var videoId: String = "",
        var fileName: String = "",
        var path: String = "",
        var parentalPINCode: String = "",
        var errorCode: Int = 0
) {

    companion object {
        fun fromCursor(cursor: Cursor, itemPosition: Int): DownloadStatusItem {
            /*
            Move the cursor to the requested row.
             */
            cursor.moveToPosition(itemPosition)

            val downloadStatusItem = DownloadStatusItem()

            downloadStatusItem.status = cursor.getString(cursor.getColumnIndex("status"))
            // The url field comes from the fileUrl column, the same column that DownloadItem reads
            // into fileUrl.
            downloadStatusItem.url = cursor.getString(cursor.getColumnIndex("fileUrl"))
            downloadStatusItem.videoId = cursor.getString(cursor.getColumnIndex("videoId"))
            downloadStatusItem.fileName = cursor.getString(cursor.getColumnIndex("filename"))
            downloadStatusItem.path = cursor.getString(cursor.getColumnIndex("downloadPath"))
            // A null PIN column becomes an empty string rather than null.
            downloadStatusItem.parentalPINCode = cursor.getString(cursor.getColumnIndex("parental_pin_code")) ?: ""
            downloadStatusItem.errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"))

            return downloadStatusItem
        }
    }

}
