/*
 * Lays out a horizontal strip of Tab views above a thin bottom line inside a FrameLayout, keeping
 * one selected index and steering D-pad focus. addTab gives each tab the shared focus and click
 * listeners, and both route to selectTab. selectTab moves the selected flag, thickens the bottom
 * line and notifies the listener only when the index changes. Focus arriving from outside is sent
 * to the selected tab, left and right moves step through mTabs by index, and the bottom line's
 * height follows whether focus lands on a tab.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvono.dsvideo.R;

import java.util.ArrayList;
import java.util.List;

public class TabHost extends FrameLayout {
    private LinearLayout mTabContainer;
    private List<Tab> mTabs;
    /**
     * -1 until the first successful selectTab; otherwise an index into mTabs.
     */
    private int mSelectedPosition;
    private OnTabSelectedListener mOnTabSelectedListener;
    private View.OnFocusChangeListener mOnTabFocusChangeListener = new FocusChangeListener();
    private View.OnClickListener mOnTabClickChangeListener = new ClickListener();
    private View mBottomLine;
    /**
     * Despite the names, both hold pixel heights that are applied to the bottom line's layout
     * height.
     */
    private int mBottomLineWidthSelected;
    private int mBottomLineWidthNormal;

    public TabHost(Context context) {
        super(context);
        init(context);
    }

    public TabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TabHost(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mTabContainer = new LinearLayout(context) {
            @Override
            public View focusSearch(final View focused, int direction) {
                // Left and right go by list order instead of screen geometry. With 3 tabs and
                // focus on index 2, RIGHT gives 3, which is not below size 3, so focus stays put;
                // LEFT from index 0 gives -1 and falls back to the default search, leaving the
                // strip.
                if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
                    return super.focusSearch(focused, direction);
                }

                int nextIndex = mTabs.indexOf(focused);
                if (direction == View.FOCUS_RIGHT) {
                    nextIndex++;
                } else {
                    nextIndex--;
                }

                if (nextIndex < 0) {
                    // return default search focus
                    return super.focusSearch(focused, direction);
                } else if (nextIndex >= mTabs.size()) {
                    // prevent searching next focus
                    return focused;
                } else {
                    return mTabs.get(nextIndex);
                }
            }
        };
        mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabs = new ArrayList<>();
        mBottomLine = new View(context);
        mBottomLine.setBackgroundColor(getResources().getColor(R.color.opaque_10_percent));
        mBottomLineWidthNormal = getResources().getDimensionPixelSize(R.dimen.tab_bottom_line_height_normal);
        mBottomLineWidthSelected = getResources().getDimensionPixelSize(R.dimen.tab_bottom_line_height_selected);
        final LayoutParams lpLine = new LayoutParams(LayoutParams.MATCH_PARENT, mBottomLineWidthNormal);
        lpLine.gravity = Gravity.BOTTOM;
        mBottomLine.setLayoutParams(lpLine);
        // The line is added first so the tab container is drawn on top of it.
        addView(mBottomLine);
        addView(mTabContainer);
        mSelectedPosition = -1;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    public void setOnTabSelectedListener(TabHost.OnTabSelectedListener listener) {
        mOnTabSelectedListener = listener;
    }

    public void addTab(Tab tab) {
        mTabContainer.addView(tab);
        mTabs.add(tab);
        tab.setOnClickListener(mOnTabClickChangeListener);
        tab.setOnFocusChangeListener(mOnTabFocusChangeListener);
    }

    /**
     * An out-of-range position returns null and changes nothing. Reselecting the current index
     * sets the flag and line again but does not notify the listener.
     */
    public Tab selectTab(int position) {
        if (position >= mTabs.size() || position < 0) {
            return null;
        }
        if (mSelectedPosition < mTabs.size() && mSelectedPosition >= 0) {
            final Tab tab = mTabs.get(mSelectedPosition);
            tab.setSelected(false);
        }
        int lastIndex = mSelectedPosition;

        mSelectedPosition = position;
        final Tab tab = mTabs.get(mSelectedPosition);
        tab.setSelected(true);
        drawBolderBottomLine(true);
        if (lastIndex != mSelectedPosition) {
            final OnTabSelectedListener listener = mOnTabSelectedListener;
            if (listener != null) {
                listener.onTabSelected(tab, mSelectedPosition);
            }
        }
        return tab;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Focus moving from a view outside the strip is redirected to the selected tab and the
        // line is thickened; if no tab is selected, the normal search decides.
        if (!(focused instanceof Tab) && mSelectedPosition >= 0 && mSelectedPosition < mTabs.size()) {
            mBottomLine.getLayoutParams().height = mBottomLineWidthSelected;
            return mTabs.get(mSelectedPosition);
        } else {
            View nextFocus = super.focusSearch(focused, direction);
            drawBolderBottomLine(nextFocus instanceof Tab);
            return nextFocus;
        }
    }

    private void drawBolderBottomLine(boolean shouldDraw) {
        if (shouldDraw) {
            mBottomLine.getLayoutParams().height = mBottomLineWidthSelected;
        } else {
            mBottomLine.getLayoutParams().height = mBottomLineWidthNormal;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning false here means no tab takes focus when it enters downward with no previous
        // rect; other vertical entries go to the selected tab once one exists.
        if (direction == FOCUS_DOWN && previouslyFocusedRect == null) {
            return false;
        } else if (direction == FOCUS_UP || direction == FOCUS_DOWN) {
            if (mSelectedPosition != -1) {
                final Tab tab = mTabs.get(mSelectedPosition);
                tab.requestFocus(direction, previouslyFocusedRect);
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab, int position);
    }

    private class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // indexOf returns -1 for a view that was never added through addTab, and such a
                // view is ignored.
                final int index = mTabs.indexOf((Tab) v);
                if (index != -1) {
                    selectTab(index);
                }
            }
        }
    }

    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            final int index = mTabs.indexOf((Tab) v);
            if (index != -1) {
                selectTab(index);
            }
        }
    }
}
