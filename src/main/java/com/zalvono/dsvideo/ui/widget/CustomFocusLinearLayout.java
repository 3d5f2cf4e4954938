package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.leanback.widget.BrowseFrameLayout;

/**
 * A LinearLayout whose listener may choose where focus goes from inside it, as a
 * BrowseFrameLayout's does; a listener that returns null leaves the default search.
 */
public class CustomFocusLinearLayout extends LinearLayout {
    private BrowseFrameLayout.OnFocusSearchListener mListener;

    public CustomFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFocusSearchListener(BrowseFrameLayout.OnFocusSearchListener listener) {
        mListener = listener;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (mListener != null) {
            View view = mListener.onFocusSearch(focused, direction);
            if (view != null) {
                return view;
            }
        }
        return super.focusSearch(focused, direction);
    }
}
