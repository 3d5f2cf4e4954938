package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;

import com.zalvono.sylib.security.KeyStoreHelper;

/**
 * A {@link PersistentCookieStore} whose stored values are encrypted with the app's
 * {@link KeyStoreHelper} key.
 */
public class CipherPersistentCookieStore extends PersistentCookieStore {
    /** Preferences file of the encrypted store. */
    private static final String PREF_NAME = "synoCookieStore";

    private final KeyStoreHelper mKeyStoreHelper;

    public CipherPersistentCookieStore(Context context) {
        super(context, PREF_NAME);
        mKeyStoreHelper = KeyStoreHelper.get(context);
    }

    @Override
    protected String encode(String json) {
        return mKeyStoreHelper.encryptAndEncode(json);
    }

    @Override
    protected String decode(String stored) {
        return mKeyStoreHelper.decryptAsString(stored);
    }
}
