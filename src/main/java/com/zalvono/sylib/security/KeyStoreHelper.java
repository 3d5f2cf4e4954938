package com.zalvono.sylib.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings (passwords, cookies) for storage on the device, with AES-GCM under one
 * key per app. The key is made on first use and kept in the app's private shared preferences.
 * An encrypted string is Base64 of the 12-byte IV followed by the cipher text.
 */
public class KeyStoreHelper {
    private static final String PREF_NAME = "sylib_key_store";
    private static final String PREF_KEY = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static KeyStoreHelper sInstance;

    private final SecretKey mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private KeyStoreHelper(SecretKey key) {
        mKey = key;
    }

    public static synchronized KeyStoreHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new KeyStoreHelper(loadOrCreateKey(context.getApplicationContext()));
        }
        return sInstance;
    }

    /**
     * The helper of the running application.
     */
    public static KeyStoreHelper get() {
        synchronized (KeyStoreHelper.class) {
            if (sInstance != null) {
                return sInstance;
            }
        }
        return get(currentApplication());
    }

    /**
     * Null for a null input.
     */
    public String encryptAndEncode(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain text of a string made by {@link #encryptAndEncode(String)}; null when the input
     * is null or was not encrypted with this app's key.
     */
    public String decryptAsString(String encoded) {
        return decryptAsString(encoded, null);
    }

    /**
     * Like {@link #decryptAsString(String)}, with {@code defaultValue} in place of null.
     */
    public String decryptAsString(String encoded, String defaultValue) {
        if (encoded == null) {
            return defaultValue;
        }
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                return defaultValue;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return defaultValue;
        }
    }

    private static SecretKey loadOrCreateKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        byte[] key;
        if (stored != null) {
            key = Base64.decode(stored, Base64.NO_WRAP);
        } else {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            prefs.edit().putString(PREF_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        }
        return new SecretKeySpec(key, "AES");
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            // fall through
        }
        throw new IllegalStateException("no running application");
    }
}
