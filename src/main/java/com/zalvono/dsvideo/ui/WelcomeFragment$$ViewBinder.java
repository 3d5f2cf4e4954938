/*
 * Connects the welcome screen's login and history views to the fragment's click handlers. bind
 * finds each view in the source, attaches a listener that calls the matching fragment method, and
 * stores the view in an unbinder. Calling unbind on the returned unbinder removes both listeners.
 */
package com.zalvono.dsvideo.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;

public class WelcomeFragment$$ViewBinder<T extends WelcomeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.login, "method 'onLoginClick'");
    unbinder.loginView = view;
    // The debouncing listener hands each accepted click to doClick, which forwards it to the
    // fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    view = finder.findRequiredView(source, R.id.history, "method 'onHistoryClick'");
    unbinder.historyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHistoryClick();
      }
    });
    return unbinder;
  }

  /**
   * Kept protected so a subclass binder can return its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends WelcomeFragment> implements Unbinder {
    private T target;

    View loginView;

    View historyView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks bindings already released, so a second unbind call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Only the listeners are detached here.
     */
    protected void unbind(T target) {
      loginView.setOnClickListener(null);
      historyView.setOnClickListener(null);
    }
  }
}
