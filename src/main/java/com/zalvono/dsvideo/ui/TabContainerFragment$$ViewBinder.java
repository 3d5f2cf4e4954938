/*
 * Binds two views of a TabContainerFragment to its fields and hands back an unbinder that clears
 * them again. bind looks up each id through the Finder, casts the view and stores it on the
 * target. InnerUnbinder keeps the target until unbind runs once.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.widget.BrowseFrameLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.TabHost;

public class TabContainerFragment$$ViewBinder<T extends com.zalvono.dsvideo.ui.TabContainerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The string names the field for the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.tabHost, "field 'mTabLayout'");
    target.mTabLayout = (TabHost) finder.castView(view, R.id.tabHost, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.grid_frame, "field 'mBrowseFrame'");
    target.mBrowseFrame = (BrowseFrameLayout) finder.castView(view, R.id.grid_frame, "field 'mBrowseFrame'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an InnerUnbinder whose unbind(T) clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.zalvono.dsvideo.ui.TabContainerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled below, so a second call lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Resets exactly the two fields that bind assigned.
     */
    protected void unbind(T target) {
      target.mTabLayout = null;
      target.mBrowseFrame = null;
    }
  }
}
