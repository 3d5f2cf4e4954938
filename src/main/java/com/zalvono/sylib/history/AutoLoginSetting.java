/*
 * Keeps a single auto-login choice in a private preference file: a flag plus the address, account
 * and path of the record to log in with. Saving always writes the flag and writes the record only
 * when enabling. Deleting a history entry that matches the stored record switches auto-login off.
 */
package com.zalvono.sylib.history;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoLoginSetting {
    private static final String PREF_NAME = "auto_login.pref";
    private static final String KEY_IS_AUTO_LOGIN = "auto_login";
    private static final String KEY_ADDRESS = "auto_login_address";
    private static final String KEY_ACOUNT = "auto_login_account";
    private static final String KEY_PATH = "auto_login_path";
    private SharedPreferences mPref;

    public AutoLoginSetting(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAutoLogin() {
        return mPref.getBoolean(KEY_IS_AUTO_LOGIN, false);
    }

    /**
     * Fields that were never saved come back as empty strings, so callers should check isAutoLogin
     * first.
     */
    public HistoryRecord getDummyAutoLoginRecord() {
        String address = mPref.getString(KEY_ADDRESS, "");
        String account = mPref.getString(KEY_ACOUNT, "");
        String path = mPref.getString(KEY_PATH, "");
        return new HistoryRecord(address, account, path);
    }

    /**
     * Disabling through this method leaves the earlier address, account and path stored. The two
     * edits are separate asynchronous apply writes.
     */
    public void saveAutoLoginInfo(HistoryRecord record, boolean isAutoLogin) {

        mPref.edit().putBoolean(KEY_IS_AUTO_LOGIN, isAutoLogin).apply();

        if(isAutoLogin) {
            mPref.edit().putString(KEY_ADDRESS, record.getAddress())
                    .putString(KEY_ACOUNT, record.getAccount())
                    .putString(KEY_PATH, record.getPath())
                    .apply();
        }
    }

    /**
     * Rebuilds the stored record the same way as getDummyAutoLoginRecord and clears the setting
     * only when isSameRecord matches, so deleting any other entry keeps auto-login.
     */
    public void disableAutoLoginIfNeed(HistoryRecord recordToDel) {
        String address = mPref.getString(KEY_ADDRESS, "");
        String account = mPref.getString(KEY_ACOUNT, "");
        String path = mPref.getString(KEY_PATH, "");
        HistoryRecord record = new HistoryRecord(address, account, path);
        if(record.isSameRecord(recordToDel)) {
            diableAutoLogin();
        }
    }

    /**
     * Resets the flag and all three fields in one apply.
     */
    public void diableAutoLogin() {
        mPref.edit().putBoolean(KEY_IS_AUTO_LOGIN, false)
                .putString(KEY_ADDRESS, "")
                .putString(KEY_ACOUNT, "")
                .putString(KEY_PATH, "")
                .apply();
    }
}
