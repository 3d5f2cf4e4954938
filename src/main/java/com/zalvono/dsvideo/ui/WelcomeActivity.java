package com.zalvono.dsvideo.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * TV launcher screen. WelcomeFragment offers login and login history and logs in automatically
 * when it can; a "logout" extra on the starting intent turns auto login off instead.
 */
public class WelcomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; on re-creation the fragment manager restores it. The
        // fragment is named, not referenced, so this launcher builds before the TV screens do.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, getSupportFragmentManager().getFragmentFactory()
                            .instantiate(getClassLoader(), "com.zalvono.dsvideo.ui.WelcomeFragment"))
                    .commit();
        }
    }
}
