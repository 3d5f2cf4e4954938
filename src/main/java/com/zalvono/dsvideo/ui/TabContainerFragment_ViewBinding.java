/*
 * Connects TabContainerFragment's view fields to views in its inflated layout and clears them
 * again. The constructor looks up six views by id in source, each as required, so a missing id or
 * a wrong view type makes ButterKnife throw during bind. unbind nulls the same six fields and
 * works only once.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.widget.BrowseFrameLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;
import com.zalvono.dsvideo.ui.widget.TabHost;

public class TabContainerFragment_ViewBinding implements Unbinder {
    private TabContainerFragment target;

    public TabContainerFragment_ViewBinding(TabContainerFragment target, View source) {
        this.target = target;

        // The quoted field name is what ButterKnife puts in its error message if this lookup
        // fails.
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", CustomFocusLinearLayout.class);
        target.mHeader = Utils.findRequiredView(source, R.id.header_view, "field 'mHeader'");
        target.mBadgeView = Utils.findRequiredViewAsType(source, R.id.iv_badge, "field 'mBadgeView'", ImageView.class);
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleView'", TextView.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabHost, "field 'mTabLayout'", TabHost.class);
        target.mBrowseFrame = Utils.findRequiredViewAsType(source, R.id.grid_frame, "field 'mBrowseFrame'", BrowseFrameLayout.class);
    }

    @Override
    public void unbind() {
        TabContainerFragment target = this.target;
        // A second unbind call is rejected because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolBar = null;
        target.mHeader = null;
        target.mBadgeView = null;
        target.mTitleView = null;
        target.mTabLayout = null;
        target.mBrowseFrame = null;
    }
}
