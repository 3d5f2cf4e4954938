/*
 * Response whose data holds a public key, cipherkey and ciphertoken strings and a server time,
 * read through getData and then the CipherData getters.
 */
package com.zalvono.dsvideo.vos;

public class EncryptVo extends BaseVo{
    private CipherData data;

    public CipherData getData (){
        return data;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing EncryptVo.
     */
    public class CipherData {
        private String public_key;
        private String cipherkey;
        private String ciphertoken;
        private int server_time;

        public String getCipherKey (){
            return cipherkey;
        }

        public String getCipherToken (){
            return ciphertoken;
        }

        public String getPublicKey (){
            return public_key;
        }

        public int getServerTime () { return server_time; }
    }
}
