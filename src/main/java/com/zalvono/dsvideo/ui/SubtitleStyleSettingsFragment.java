/*
 * Shows the subtitle style preferences in a Leanback settings screen and opens list preferences in
 * a single-choice dialog. While the screen is resumed, any change to the default shared
 * preferences sends a local broadcast asking the player to update its style. Left and right keys,
 * when the timing row has focus, step the offset in SubtitleOffsetManager, update that row and
 * send an offset broadcast. Fragments get no key events by themselves, so the key methods act only
 * when the host passes keys on.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.preference.LeanbackListPreferenceDialogFragment;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;

import com.zalvono.dsvideo.Constants;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.SubtitleOffsetManager;
import com.zalvono.dsvideo.ui.widget.SubtitleOffsetPreference;

/**
 * The subtitles' style (font, size, colours, transparency, edge; kept in the default shared
 * preferences that SubtitleStyleSetter reads) and their timing: on the timing row, left and right
 * move the subtitles a step earlier or later. Each change is told to the player
 * (action_update_subtitle_style, action_update_subtitle_offset).
 */
public class SubtitleStyleSettingsFragment extends LeanbackSettingsFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Must match the timing preference's key in subtitle_style_prefs, or focusedOffsetPreference
     * cannot find it.
     */
    private static final String PREF_SUBTITLE_OFFSET_KEY = "pref_subtitle_offset_key";

    @Override
    public void onPreferenceStartInitialScreen() {
        startPreferenceFragment(new StylePrefFragment());
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        return false;
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment caller, Preference pref) {
        // Only list preferences get a dialog. The target fragment lets the dialog write the chosen
        // value back to the caller's preference.
        if (pref instanceof ListPreference) {
            LeanbackListPreferenceDialogFragment f = LeanbackListPreferenceDialogFragment.newInstanceSingle(pref.getKey());
            f.setTargetFragment(caller, 0);
            startPreferenceFragment(f);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only while resumed means changes made elsewhere while this screen is paused
        // send no broadcast.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key in the default preferences triggers a style update, not only the style keys.
        notifyPlayer(Constants.ACTION_UPDATE_SUBTITLE_STYLE);
    }

    /** Left and right on the timing row change the offset; true if the key did that. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SubtitleOffsetPreference offset = focusedOffsetPreference();
        // With the timing row not focused, the key is left for normal handling.
        if (offset == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            SubtitleOffsetManager.increaseOffset();
            // The manager holds the offset; the preference only shows it and its pressed state.
            offset.onIncreasePressDown();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            SubtitleOffsetManager.decreaseOffset();
            offset.onDecreasePressDown();
        } else {
            return false;
        }
        // The shown value is read back from the manager, so the row always shows the stored
        // offset.
        offset.setOffset(SubtitleOffsetManager.getOffsetSec());
        notifyPlayer(Constants.ACTION_UPDATE_SUBTITLE_OFFSET);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        SubtitleOffsetPreference offset = focusedOffsetPreference();
        if (offset == null) {
            return false;
        }
        // Both pressed states are cleared whichever key came up. Only left and right report the
        // key as handled.
        offset.onIncreasePressUp();
        offset.onDecreasePressUp();
        return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /** The timing row's preference, when that row has the focus. */
    private SubtitleOffsetPreference focusedOffsetPreference() {
        // The container where the settings fragment places its screens; while a list dialog is
        // open, it holds that dialog instead, so this returns null.
        android.app.Fragment screen = getChildFragmentManager().findFragmentById(android.R.id.list_container);
        View focused = getView() == null ? null : getView().findFocus();
        // A delay_secs view inside the focused view identifies the timing row.
        if (!(screen instanceof StylePrefFragment) || focused == null || focused.findViewById(R.id.delay_secs) == null) {
            return null;
        }
        return (SubtitleOffsetPreference) ((StylePrefFragment) screen).findPreference(PREF_SUBTITLE_OFFSET_KEY);
    }

    private void notifyPlayer(String action) {
        // A local broadcast stays within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(action));
    }

    public static class StylePrefFragment extends LeanbackPreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.subtitle_style_prefs, rootKey);
        }
    }
}
