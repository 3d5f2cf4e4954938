/*
 * Attaches click listeners to WelcomeFragment's login and history views that call its onLoginClick
 * and onHistoryClick, keeping both views so that unbind can remove those listeners.
 */
package com.zalvono.dsvideo.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;

public class WelcomeFragment_ViewBinding implements Unbinder {
  private WelcomeFragment target;

  private View view2131362031;

  private View view2131361971;

  public WelcomeFragment_ViewBinding(final WelcomeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id, and its message names the method being
    // bound.
    view = Utils.findRequiredView(source, R.id.login, "method 'onLoginClick'");
    view2131362031 = view;
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap opens one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.history, "method 'onHistoryClick'");
    view2131361971 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onHistoryClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131362031.setOnClickListener(null);
    view2131362031 = null;
    view2131361971.setOnClickListener(null);
    view2131361971 = null;
  }
}
