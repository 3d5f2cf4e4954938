/*
 * Looks up the tv_title and tool_bar views in a FilterVideoGridFragment layout, stores them in the
 * fragment's fields for ButterKnife, and clears the fields on unbind. findRequiredViewAsType fails
 * if either view is missing or has the wrong type.
 */
package com.zalvono.dsvideo.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;

public class FilterVideoGridFragment_ViewBinding implements Unbinder {
  private FilterVideoGridFragment target;

  public FilterVideoGridFragment_ViewBinding(FilterVideoGridFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleText'", TextView.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", CustomFocusLinearLayout.class);
  }

  @Override
  public void unbind() {
    FilterVideoGridFragment target = this.target;
    // A second unbind throws, because the first one cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mToolBar = null;
  }
}
