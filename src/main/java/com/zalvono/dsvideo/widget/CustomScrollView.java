/*
 * A ScrollView that, when enabled, turns vertical drags into changes of another view's top margin,
 * kept between 0 and a set bottom limit, before its own content scrolls. The toolbar, the view to
 * move (with MarginLayoutParams), the limit and the enable flag must be set before touches arrive.
 * onInterceptTouchEvent records the gesture start because a child can consume ACTION_DOWN, in
 * which case onTouchEvent never sees it. Pulling down moves the view once the content is scrolled
 * to its top, and clicks are not blocked.
 */
package com.zalvono.dsvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

public class CustomScrollView extends ScrollView {

    /**
     * Raw Y of the previous event; ACTION_UP does not reset it, so each gesture relies on a down
     * recorded in onInterceptTouchEvent or onTouchEvent.
     */
    private int mLastY;

    private View mViewToMove;

    private Toolbar mToolbar;

    private int mBottomY;

    private boolean mCanMoveParent;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setToolBar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    public void setViewToMove(View view) {
        mViewToMove = view;
    }

    public void setBottomY(int bottomY) {
        mBottomY = bottomY;
    }

    public void setCanMoveParent(boolean canMoveParent) {
        mCanMoveParent = canMoveParent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = (int) ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!mCanMoveParent) {
            return super.onTouchEvent(ev);
        }

        // if the top is at the bottom of toolbar or below it
        int toolbarBottom = mToolbar.getHeight();
        boolean topReachToolbar = mViewToMove.getTop() <= toolbarBottom;

        int eventY = (int) ev.getRawY();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mViewToMove.getLayoutParams();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: previous Y 400 and current 430 give delta 30, a downward drag.
                int delta = eventY - mLastY;
                mLastY = (int) (ev.getRawY());
                // Upward drags raise the view only while it is below the toolbar; downward drags
                // lower it while it is below the toolbar or the content is unscrolled, and true
                // consumes the event so the content does not scroll too.
                if (delta < 0) {
                    if (!topReachToolbar) {
                        moveParent(lp, delta);
                        return true;
                    }
                } else if (delta > 0) {
                    if (!topReachToolbar || contentAtTop()) {
                        moveParent(lp, delta);
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean contentAtTop() {
        // True only when the content is not scrolled at all.
        return getScrollY() == 0;
    }

    /**
     * Adds delta to the top margin and clamps it to 0..mBottomY; e.g. margin 5 with delta -12
     * gives 0.
     */
    private void moveParent(ViewGroup.MarginLayoutParams lp, int delta) {
        int top = lp.topMargin += delta;
        // the range will be [0, bottom the view can move]
        top = Math.min(top > 0 ? top : 0, mBottomY);
        lp.topMargin = top;
        mViewToMove.setLayoutParams(lp);
    }

}
