/*
 * Adds a Boolean extension that maps true to View.VISIBLE and false to View.GONE or
 * View.INVISIBLE.
 */
package com.zalvono.dsvideo.utils

import android.view.View

fun Boolean.toVisibility(goneWhenFalse: Boolean = true): Int {
    return if (this) {
        View.VISIBLE
    } else {
        if (goneWhenFalse) View.GONE else View.INVISIBLE
    }
}
