/*
 * Connects LoginFragment to its inflated layout: the constructor looks up the required views,
 * stores them in the fragment's fields, and attaches click listeners that call onLoginClick and
 * onSettingClick. unbind reverses every step and may run only once.
 */
package com.zalvono.dsvideo.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomButton;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  private View loginButtonView;
  private View settingsView;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or of the wrong type, with a message that names the field.
    target.mAddressEditText = Utils.findRequiredViewAsType(source, R.id.address, "field 'mAddressEditText'", EditText.class);
    target.mAccountEditText = Utils.findRequiredViewAsType(source, R.id.account, "field 'mAccountEditText'", EditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.password, "field 'mPasswordEditText'", EditText.class);
    // The login view is looked up once and used twice: cast into the mLoginButton field and given
    // the click handler.
    view = Utils.findRequiredView(source, R.id.login, "field 'mLoginButton' and method 'onLoginClick'");
    target.mLoginButton = Utils.castView(view, R.id.login, "field 'mLoginButton'", CustomButton.class);
    loginButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap does
    // not start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings, "method 'onSettingClick'");
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind throws, because the target was already cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddressEditText = null;
    target.mAccountEditText = null;
    target.mPasswordEditText = null;
    target.mLoginButton = null;

    // Detaching the listeners drops the views' references to the fragment through the click
    // handlers.
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
  }
}
