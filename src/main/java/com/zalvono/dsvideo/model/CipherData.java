/*
 * Holds four read-only values returned from a cipher exchange: two cipher strings, a public key
 * and an integer server time.
 */
package com.zalvono.dsvideo.model;

public class CipherData {

    /**
     * No setter or constructor assigns these fields, so they stay null or 0 unless set by
     * reflection.
     */
    private String cipherkey;
    private String ciphertoken;
    private String public_key;
    private int server_time;

    public String getCipherKey() {
        return cipherkey;
    }

    public String getCipherToken() {
        return ciphertoken;
    }

    public String getPublicKey() {
        return public_key;
    }

    public int getServerTime() {
        return server_time;
    }
}
