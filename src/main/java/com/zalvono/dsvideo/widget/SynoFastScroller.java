/*
 * Wraps the library fast scroller so that it handles touches only while its bar view is shown.
 */
package com.zalvono.dsvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import eu.davidea.fastscroller.FastScroller;

public class SynoFastScroller extends FastScroller {

    public SynoFastScroller(Context context) {
        super(context);
    }


    public SynoFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SynoFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * While the bar is hidden, the event is reported as unhandled and the library's touch handling
     * is skipped, so no scrolling can start.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //If bar is not shown no interaction is allowed
        if (bar.isShown()) {
        return super.onTouchEvent(event);
        } else {
            return false;
        }
    }



}
