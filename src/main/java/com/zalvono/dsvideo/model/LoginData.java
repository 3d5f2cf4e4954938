/*
 * Holds the values of a login attempt and saves them in the private SharedPreferences file
 * "login_data". storeData writes the typed address, the URL as text, the https flag, the account
 * and the password encrypted through KeyStoreHelper. restoreData reads them back and decrypts the
 * password. clearData resets the fields and empties the file. The one-time code and the
 * device-token flag live only in memory.
 */
package com.zalvono.dsvideo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.dsvideo.App;
import com.zalvono.sylib.security.KeyStoreHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class LoginData {
    private static final String PREF_NAME = "login_data";
    private static final String USER_INPUT = "user_input";
    private static final String URL = "url";
    private static final String HTTPS = "https";
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "password";

    private String mUserInputAddress;
    private URL mURL;
    private boolean mHttps;
    private String mAccount;
    private String mPassword;
    /**
     * The one-time code and the trust-this-device choice of the current attempt; never stored.
     */
    private String mOtpCode;
    private boolean mEnableDeviceToken;

    public void storeData() {
        SharedPreferences sp;
        Context context = App.getContext();
        sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null URL is stored as "". apply() writes asynchronously, so a read started right after
        // may not see these values on disk yet.
        sp.edit()
                .putString(USER_INPUT, mUserInputAddress)
                .putString(URL, null != mURL ? mURL.toExternalForm() : "")
                .putBoolean(HTTPS, mHttps)
                .putString(ACCOUNT, mAccount)
                .putString(PASSWORD, KeyStoreHelper.get().encryptAndEncode(mPassword))
                .apply();
    }

    public void restoreData() {
        SharedPreferences sp;
        Context context = App.getContext();
        sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mUserInputAddress = sp.getString(USER_INPUT, "");
        try {
            // With nothing stored, new URL("") throws MalformedURLException. mURL then keeps its
            // previous value, which is null on a fresh instance.
            mURL = new URL(sp.getString(URL, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mHttps = sp.getBoolean(HTTPS, false);
        mAccount = sp.getString(ACCOUNT, "");

        String inputPassword = sp.getString(PASSWORD, "");
        String decodePassword = KeyStoreHelper.get().decryptAsString(inputPassword, inputPassword);
        // A result equal to the stored string itself is treated as a plain-text password. It is
        // written back in encrypted form so the next read decrypts it, while the in-memory field
        // keeps the plain value.
        if (null != decodePassword && decodePassword.equals(inputPassword)) {
            sp.edit().putString(PASSWORD, KeyStoreHelper.get().encryptAndEncode(inputPassword)).apply();
        }

        mPassword = decodePassword;
    }

    public void clearData() {
        mUserInputAddress = "";
        // Only the stored fields are reset. The OTP code and the device-token flag keep their
        // values.
        mURL = null;
        mHttps = false;
        mAccount = "";
        mPassword = "";
        Context context = App.getContext();
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public String getUserInputAddress() {
        return mUserInputAddress;
    }

    public void setUserInputAddress(String userInputAddress) {
        this.mUserInputAddress = userInputAddress;
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL URL) {
        this.mURL = URL;
    }

    /**
     * Same as setURL, under a second spelling.
     */
    public void setUrl(URL url) {
        setURL(url);
    }

    public boolean isHttps() {
        return mHttps;
    }

    public void setHttps(boolean https) {
        this.mHttps = https;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        this.mAccount = account;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getOtpCode() {
        return mOtpCode;
    }

    public void setOtpCode(String otpCode) {
        this.mOtpCode = otpCode;
    }

    public boolean getEnableDeviceToken() {
        return mEnableDeviceToken;
    }

    public void setEnableDeviceToken(boolean enableDeviceToken) {
        this.mEnableDeviceToken = enableDeviceToken;
    }

    @Override
    public String toString() {
        return "webapi/" + mUserInputAddress + "/" + (null != mURL ? mURL.toExternalForm() : "") + "/" + mAccount + "/" + mPassword;
    }

    public String getHost() {
        // Returns null when no URL is set, for example after clearData or a failed restoreData.
        return mURL == null ? null : mURL.getHost();
    }
}
