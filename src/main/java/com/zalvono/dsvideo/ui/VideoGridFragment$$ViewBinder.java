/*
 * Binds the fragment's grid_frame view to its mBrowseFrame field and returns an unbinder that
 * later clears that field. The unbinder keeps the target until unbind runs, and unbind works only
 * once.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.widget.BrowseFrameLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;

public class VideoGridFragment$$ViewBinder<T extends VideoGridFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field that the missing or mistyped view was meant to fill.
    view = finder.findRequiredView(source, R.id.grid_frame, "field 'mBrowseFrame'");
    target.mBrowseFrame = finder.castView(view, R.id.grid_frame, "field 'mBrowseFrame'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends VideoGridFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call finds target already null and throws, so bindings are cleared at most once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Subclasses may override this to clear more fields; here only mBrowseFrame is reset.
     */
    protected void unbind(T target) {
      target.mBrowseFrame = null;
    }
  }
}
