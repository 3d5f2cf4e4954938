/*
 * Binds the fragment's grid frame view, looked up by R.id.grid_frame, into its mBrowseFrame field,
 * and returns an unbinder that later sets that field back to null. The unbinder holds the target
 * until its first unbind call.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.widget.BrowseFrameLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;

public class CollectionGirdFragment$$ViewBinder<T extends CollectionGirdFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The last argument names the field for the Finder's error reporting.
    view = finder.findRequiredView(source, R.id.grid_frame, "field 'mBrowseFrame'");
    target.mBrowseFrame = finder.castView(view, R.id.grid_frame, "field 'mBrowseFrame'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends CollectionGirdFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call throws, because the first one sets target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Kept separate from unbind() so that subclasses can clear more fields.
     */
    protected void unbind(T target) {
      target.mBrowseFrame = null;
    }
  }
}
