package com.zalvono.sylib.syhttp3.util;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) as used by {@link CgiEncryption} for
 * the server's public key and the encrypted request.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String byteArrayToBase64(byte[] a) {
        return java.util.Base64.getEncoder().encodeToString(a);
    }
}
