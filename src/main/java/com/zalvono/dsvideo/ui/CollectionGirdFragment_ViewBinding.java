/*
 * Binds the four toolbar and grid views of CollectionGirdFragment by id. The constructor looks
 * each one up under the given source view and casts it to its field type; ButterKnife fails the
 * lookup if a view is absent or of another type. unbind sets those fields back to null.
 */
package com.zalvono.dsvideo.ui;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.SearchOrbView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;

public class CollectionGirdFragment_ViewBinding implements Unbinder {
  private CollectionGirdFragment target;

  @UiThread
  public CollectionGirdFragment_ViewBinding(CollectionGirdFragment target, View source) {
    this.target = target;

    // Each message names its field, so a layout missing one of these ids produces an error that
    // points to the field.
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", CustomFocusLinearLayout.class);
    target.mOrbRefresh = Utils.findRequiredViewAsType(source, R.id.orb_refresh, "field 'mOrbRefresh'", SearchOrbView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleText'", TextView.class);
    target.mBrowseFrame = Utils.findRequiredViewAsType(source, R.id.grid_frame, "field 'mBrowseFrame'", BrowseFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CollectionGirdFragment target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mOrbRefresh = null;
    target.mTitleText = null;
    target.mBrowseFrame = null;
  }
}
