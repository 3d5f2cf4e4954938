package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab of a TabHost, inflated from R.layout.tab; its tag names what the tab shows.
 */
public class Tab extends TextView {

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
