package com.zalvono.sylib.util;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

/**
 * Locale names.
 */
public final class ISOUtils {

    private ISOUtils() {
    }

    /**
     * The app's current locale in the form of Locale.toString(), e.g. "en_US" or "de".
     */
    public static String getLocaleString(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).toString();
    }
}
