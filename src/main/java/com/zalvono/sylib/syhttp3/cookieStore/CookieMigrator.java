package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.util.Map;

/**
 * One-time moves of stored cookies between preference files, with a version number per store
 * (under a caller-chosen key) recording which moves were done.
 */
public final class CookieMigrator {
    private static final String PREF_VERSIONS = "syhttp_cookie_versions";

    private CookieMigrator() {
    }

    /** True when the version stored under {@code key} (0 if none) is below {@code version}. */
    public static boolean isNeedMigrate(Context context, String key, int version) {
        return getCookiePrefVersion(context, key, 0) < version;
    }

    public static int getCookiePrefVersion(Context context, String key, int defaultVersion) {
        return versions(context).getInt(key, defaultVersion);
    }

    public static void updateCookieVersion(Context context, String key, int version) {
        versions(context).edit().putInt(key, version).apply();
    }

    /**
     * Copies every cookie of the plain store in {@code fromPrefName} into the encrypted store in
     * {@code toPrefName} (see {@link CipherPersistentCookieStore}), replacing cookies stored there
     * under the same name, domain and path; with {@code removeOld} the plain store is emptied.
     */
    public static void migrateToCipherPrefs(Context context, String fromPrefName, String toPrefName, boolean removeOld) {
        SharedPreferences from = context.getSharedPreferences(fromPrefName, Context.MODE_PRIVATE);
        SharedPreferences to = context.getSharedPreferences(toPrefName, Context.MODE_PRIVATE);
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.get(context);
        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.putString(entry.getKey(), keyStoreHelper.encryptAndEncode((String) entry.getValue()));
            }
        }
        editor.commit();
        if (removeOld) {
            from.edit().clear().commit();
        }
    }

    private static SharedPreferences versions(Context context) {
        return context.getSharedPreferences(PREF_VERSIONS, Context.MODE_PRIVATE);
    }
}
