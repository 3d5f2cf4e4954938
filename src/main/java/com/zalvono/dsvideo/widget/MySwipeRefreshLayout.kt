/*
 * Swipe-to-refresh layout whose spinner uses the app's primary colour, set in both the code
 * constructor and the XML constructor.
 */
package com.zalvono.dsvideo.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalvono.dsvideo.R

class MySwipeRefreshLayout : SwipeRefreshLayout {

    constructor(context: Context) : super(context) {
        setColorSchemeResources(R.color.colorPrimary)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setColorSchemeResources(R.color.colorPrimary)
    }
}
