/*
 * Supplies a custom guided-actions layout and lets callers toggle a loading view and an empty view
 * inside it. onCreateView must run before the show methods can have any effect. Until then, or if
 * the layout lacks either view, those methods skip the missing view.
 */
package com.zalvono.dsvideo.ui.widget;

import androidx.leanback.widget.GuidedActionsStylist;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.R;

public class CustomGuidedActionsStylist extends GuidedActionsStylist {

    private View mLoadingView, mEmptyView;

    @Override
    public int onProvideLayoutId() {
        return R.layout.guidedactions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Super inflates the layout returned by onProvideLayoutId, so the loading and empty views
        // are looked up in that inflated tree.
        View view = super.onCreateView(inflater, container);
        mLoadingView = view.findViewById(R.id.loading_view);
        mEmptyView = view.findViewById(R.id.empty_view);
        return view;
    }

    public void showLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void showEmptyView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both overlay views, leaving only the normal content of the layout visible.
     */
    public void showMainView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

}
