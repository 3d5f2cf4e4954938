/*
 * Holds one conversion task as a mutable data class; fromCursor moves the cursor to itemPosition
 * and copies named columns into a new instance.
 */
package com.zalvono.dsvideo.download.item

import android.database.Cursor

/**
 * Because posterBlob is a ByteArray, the generated equals and hashCode compare it by identity, not
 * by contents.
 */
data class ConversionItem(
    var videoType: String = "",
    var fileName: String = "",
    var title: String = "",
    var errorCode: Int = 0,
    var needCodecs: List<String> = emptyList(),
    var convertProgress: Double = 0.0,
    var timeLeft: Int = 0,
    var status: String = "",
    var posterBlob: ByteArray? = null,
    var quality: String = "",
    var taskStatus: String = "",
    var taskId: String = "",
) {
    companion object {
        @JvmStatic
        fun fromCursor(cursor: Cursor, itemPosition: Int): ConversionItem {
            cursor.moveToPosition(itemPosition)
            return ConversionItem().apply {
                videoType = cursor.getString(cursor.getColumnIndex("videoType"))
                fileName = cursor.getString(cursor.getColumnIndex("filename"))
                title = cursor.getString(cursor.getColumnIndex("title"))
                errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"))
                // The column holds one comma-separated string, so "a,b" gives ["a","b"], an empty
                // string gives [""], and null gives an empty list.
                needCodecs = cursor.getString(cursor.getColumnIndex("need_codecs"))?.split(",") ?: emptyList()
                convertProgress = cursor.getDouble(cursor.getColumnIndex("convert_task_progress"))
                timeLeft = cursor.getInt(cursor.getColumnIndex("convert_task_time_left"))
                status = cursor.getString(cursor.getColumnIndex("convert_task_state"))
                posterBlob = cursor.getBlob(cursor.getColumnIndex("poster"))
                quality = cursor.getString(cursor.getColumnIndex("convert_task_quality"))
                // Reads the same convert_task_state column as status, so both fields always hold
                // the same value.
                taskStatus = cursor.getString(cursor.getColumnIndex("convert_task_state"))
                taskId = cursor.getString(cursor.getColumnIndex("convert_task_id"))
            }
        }
    }
}
