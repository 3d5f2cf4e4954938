/*
 * Shows the login settings screen, built from two XML resources. Whenever the save-IP-and-account
 * checkbox is clicked, its state is copied into the default shared preferences.
 */
package com.zalvono.dsvideo.setting;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zalvono.dsvideo.R;

public class LoginSettingFragment extends PreferenceFragmentCompat {

    public static final String KEY_SAVE_IP_ACCOUNT = "save_ip_account";

    public LoginSettingFragment() {
    }

    public static LoginSettingFragment newInstance() {
        Bundle args = new Bundle();
        LoginSettingFragment fragment = new LoginSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.login_setting);
        CheckBoxPreference prefAutoSaveIpAccount = (CheckBoxPreference) findPreference(KEY_SAVE_IP_ACCOUNT);
        prefAutoSaveIpAccount.setOnPreferenceClickListener(preference -> {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            // isChecked is read at click time, so the stored flag follows whatever state the box
            // shows when the listener runs.
            pref.edit().putBoolean(KEY_SAVE_IP_ACCOUNT, prefAutoSaveIpAccount.isChecked()).apply();
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling still runs after this write.
            return false;
        });
        // The about section is added after the login options, so it appears below them.
        addPreferencesFromResource(R.xml.pref_about);
    }
}
