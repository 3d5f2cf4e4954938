package com.zalvono.sylibx.ui.documents.logger

import android.util.Log

/**
 * The documents library's log, on the platform log.
 */
object DocLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
