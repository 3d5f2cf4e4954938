/*
 * Binds a login screen's views to a LoginFragment: bind finds the address, account and password
 * text fields and the login button by resource id, stores them on the fragment, and attaches
 * debounced click handlers that call its login and settings methods. The returned unbinder keeps
 * both clickable views so unbind can detach their listeners and clear the fragment's fields, and
 * it works only once.
 */
package com.zalvono.dsvideo.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomButton;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.address, "field 'mAddressEditText'");
    target.mAddressEditText = finder.castView(view, R.id.address, "field 'mAddressEditText'");
    view = finder.findRequiredView(source, R.id.account, "field 'mAccountEditText'");
    target.mAccountEditText = finder.castView(view, R.id.account, "field 'mAccountEditText'");
    view = finder.findRequiredView(source, R.id.password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.password, "field 'mPasswordEditText'");
    // One lookup serves both the mLoginButton field and the click handler.
    view = finder.findRequiredView(source, R.id.login, "field 'mLoginButton' and method 'onLoginClick'");
    target.mLoginButton = finder.castView(view, R.id.login, "field 'mLoginButton'");
    unbinder.loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    // The settings view gets no field on the fragment; only the unbinder keeps it, so its listener
    // can be removed later.
    view = finder.findRequiredView(source, R.id.settings, "method 'onSettingClick'");
    unbinder.settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingClick();
      }
    });
    return unbinder;
  }

  /**
   * A subclass can override this to return its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LoginFragment> implements Unbinder {
    private T target;

    View loginView;

    View settingsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // After the first unbind, target is null, so a second call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mAddressEditText = null;
      target.mAccountEditText = null;
      target.mPasswordEditText = null;
      // The listeners are removed through the unbinder's saved views, since the settings view has
      // no field on the target.
      loginView.setOnClickListener(null);
      target.mLoginButton = null;
      settingsView.setOnClickListener(null);
    }
  }
}
