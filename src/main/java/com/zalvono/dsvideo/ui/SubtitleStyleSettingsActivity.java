/*
 * Shows the subtitle style settings layout and passes each key down and key up event to the
 * fragment in R.id.settingsFragment when it is a SubtitleStyleSettingsFragment.
 */
package com.zalvono.dsvideo.ui;

import android.app.Fragment;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;

import com.zalvono.dsvideo.R;

public class SubtitleStyleSettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_style_settings);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check which fragment on screen to pass down key event
        Fragment fragment = getFragmentManager().findFragmentById(R.id.settingsFragment);
        if (fragment instanceof SubtitleStyleSettingsFragment) {
            ((SubtitleStyleSettingsFragment)fragment).onKeyDown(keyCode, event);
        }

        // The fragment's return value is ignored; the result comes only from the default handling,
        // which always runs after the fragment sees the key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Check which fragment on screen to pass down key event
        Fragment fragment = getFragmentManager().findFragmentById(R.id.settingsFragment);
        if (fragment instanceof SubtitleStyleSettingsFragment) {
            ((SubtitleStyleSettingsFragment) fragment).onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }
}
