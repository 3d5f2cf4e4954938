package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * TV login screen, opened from the welcome screen: LoginFragment takes the address, account and
 * password and opens MainActivity after a login.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; on re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LoginFragment())
                    .commit();
        }
    }
}
