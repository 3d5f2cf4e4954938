package com.zalvono.dsvideo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be locked, e.g. while a page shows a nested list that back must
 * leave first. Paging from code still works while locked.
 */
public class LockableViewPager extends ViewPager {

    private boolean mLocked = false;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked the pager never takes touches from its pages.
        return !mLocked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mLocked && super.onTouchEvent(event);
    }
}
