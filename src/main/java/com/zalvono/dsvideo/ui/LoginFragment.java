/*
 * Shows the sign-in form with address, account and password fields; LoginFragment_ViewBinding
 * fills the view fields and routes the button clicks to onLoginClick and onSettingClick. Login
 * starts either from the login button or from the keyboard's next or done action on the password
 * field, and hands the three texts to LoginHelper. On success it opens MainActivity and finishes
 * this task's stack of activities.
 */
package com.zalvono.dsvideo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalvono.dsvideo.LoginHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ui.widget.CustomButton;

public class LoginFragment extends BasicFragment implements TextView.OnEditorActionListener {

    /**
     * Package-private because the binding class assigns these fields directly.
     */
    EditText mAddressEditText;
    EditText mAccountEditText;
    EditText mPasswordEditText;
    CustomButton mLoginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        // Must run before the listeners below are set, because it is what assigns the EditText
        // fields.
        ButterKnife.bind(this, root);

        mAddressEditText.setOnEditorActionListener(this);
        mAccountEditText.setOnEditorActionListener(this);
        mPasswordEditText.setOnEditorActionListener(this);
        return root;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mPasswordEditText &&
                (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
            hideSoftKeyboard(v);
            login();
            return true;
        } else if (v == mAddressEditText && actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            hideSoftKeyboard(v);
            return true;
        }
        return false;
    }

    private void hideSoftKeyboard(View v) {
        // Any failure, for example getActivity() being null after detach, is dropped, since hiding
        // the keyboard is not needed for login to go on.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            // ignore exception
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Explicitly send focus to the first empty view
        if (TextUtils.isEmpty(mAddressEditText.getText())) {
            mAddressEditText.requestFocus();
        } else if (TextUtils.isEmpty(mAccountEditText.getText())) {
            mAccountEditText.requestFocus();
        } else if (TextUtils.isEmpty(mPasswordEditText.getText())) {
            mPasswordEditText.requestFocus();
        } else {
            mLoginButton.requestFocus();
        }
    }

    /**
     * Called by the click listener that LoginFragment_ViewBinding installs on the login button.
     */
    void onLoginClick() {
        login();
    }

    void onSettingClick() {
        Intent intent = new Intent(getActivity(), LoginSettingsActivity.class);
        startActivity(intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    private void login() {
        // Texts are passed as typed, untrimmed and unchecked; LoginHelper receives them along with
        // false as the last argument.
        String address = mAddressEditText.getText().toString();
        String account = mAccountEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        LoginHelper helper = new LoginHelper(getActivity());
        helper.setLoginListener(new LoginHelper.LoginListener() {
            @Override
            public void onLoginSuccess() {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                // finishAffinity also closes the activities below this one that share its
                // affinity, so Back from MainActivity does not return to the login form.
                getActivity().finishAffinity();
            }
        });
        helper.login(address, account, password, false);
    }
}
