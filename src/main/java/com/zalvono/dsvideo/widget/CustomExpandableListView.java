/*
 * An ExpandableListView that, when enabled, turns vertical drags into changes of another view's
 * top margin, sliding that view between 0 and a set bottom limit before the list itself scrolls.
 * The toolbar, the view to move (its layout params must be MarginLayoutParams), the bottom limit
 * and the enable flag must be set before touches arrive, since onTouchEvent uses them once
 * enabled. When a drag that moves the view has gone at least 20 pixels from its start, item clicks
 * are swallowed and the selector turns transparent; the next gesture start restores both.
 */
package com.zalvono.dsvideo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

public class CustomExpandableListView extends ExpandableListView {

    /**
     * Minimum raw-pixel distance between a gesture's start and the current Y before a drag that
     * moves the view blocks clicks.
     */
    public static final int DELTA_SCROLL_THRESHOLD = 20;

    /**
     * -1 means no gesture is being tracked; ACTION_UP sets it and ACTION_MOVE checks it.
     */
    private int mLastY = -1;

    /**
     * Raw Y where the current gesture began, measured against the click-lock threshold.
     */
    private int mInitialY;

    private View mViewToMove;

    private Toolbar mToolbar;

    private int mBottomY;

    private boolean mCanMoveParent;

    private boolean isChildClickListenersLocked;

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanMoveParent) {
            return super.onTouchEvent(ev);
        }

        // if the top is at the bottom of toolbar or below it
        int toolbarBottom = mToolbar.getHeight();
        boolean topReachToolbar = mViewToMove.getTop() <= toolbarBottom;

        // Raw screen Y, so deltas are not affected by where this view currently sits.
        int eventY = (int) ev.getRawY();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mViewToMove.getLayoutParams();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = eventY;
                unlockChildClickListenersWhenScroll(eventY);
                break;
            case MotionEvent.ACTION_UP:
                mLastY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    // no down event was seen since the last up, so start tracking from this move
                    mLastY = eventY;
                    unlockChildClickListenersWhenScroll(eventY);
                }
                // Example: last Y 500 and current 480 give delta -20, an upward drag.
                int delta = eventY - mLastY;
                mLastY = eventY;
                // Upward drags raise the view only while its top is still below the toolbar;
                // downward drags lower it while it is below the toolbar or once the list is
                // scrolled to its very top. Returning true consumes the event so the list does not
                // scroll at the same time.
                if (delta < 0) {
                    if (!topReachToolbar) {
                        lockChildClickListenersWhenScroll(eventY);
                        moveParent(lp, delta);
                        return true;
                    }
                } else if (delta > 0) {
                    if (!topReachToolbar || contentAtTop()) {
                        lockChildClickListenersWhenScroll(eventY);
                        moveParent(lp, delta);
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True when the list is empty or its first item is visible with its top at the list's top
     * edge.
     */
    private boolean contentAtTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0);
    }

    /**
     * Adds delta to the top margin, then clamps to 0..mBottomY; e.g. margin 10 with delta -25
     * gives 0, and margin 300 with delta 40 and limit 320 gives 320.
     */
    private void moveParent(ViewGroup.MarginLayoutParams lp, int delta) {
        int top = lp.topMargin += delta;
        // the range will be [0, bottom the view can move]
        top = Math.min(top > 0 ? top : 0, mBottomY);
        lp.topMargin = top;
        mViewToMove.setLayoutParams(lp);
    }

    /**
     * Locks at most once per gesture, only after the finger has moved the threshold from
     * mInitialY; the transparent selector hides the pressed highlight.
     */
    private void lockChildClickListenersWhenScroll(int eventY) {
        if (!isChildClickListenersLocked) {
            int delta = eventY - mInitialY;
            if (Math.abs(delta) >= DELTA_SCROLL_THRESHOLD) {
                setSelector(android.R.color.transparent);
                isChildClickListenersLocked = true;
            }
        }
    }

    /**
     * Records the gesture start and, if locked, restores the theme's listSelector from
     * listViewStyle, falling back to transparent when the theme has none.
     */
    private void unlockChildClickListenersWhenScroll(int eventY) {
        mInitialY = eventY;
        if (isChildClickListenersLocked) {
            Context context = getContext();
            int[] attrs = new int[]{android.R.attr.listSelector};
            TypedArray typedArray = context.obtainStyledAttributes(null, attrs, android.R.attr.listViewStyle, 0);
            int selector = typedArray.getResourceId(0, android.R.color.transparent);
            typedArray.recycle();
            setSelector(selector);
            isChildClickListenersLocked = false;
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // While locked this returns true without calling super, so the click counts as handled but
        // no listener runs.
        return isChildClickListenersLocked || super.performItemClick(view, position, id);
    }
}
