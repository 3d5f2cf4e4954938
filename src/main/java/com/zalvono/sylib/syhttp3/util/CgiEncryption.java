/*
 * Turns a list of form parameters into one RSA-encrypted parameter. The caller first sets the
 * public key and both parameter names. encryptFromParamList then URL-encodes the pairs and
 * prefixes a time-token pair. It encrypts the result with RSA/ECB/PKCS1Padding, Base64-encodes it
 * and returns a one-pair list. If a name is unset or encryption fails, the caller's original list
 * comes back unchanged. An optional testing config supplies the JCE provider and random source.
 */
package com.zalvono.sylib.syhttp3.util;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class CgiEncryption {
    /**
     * Null until setPublicKeyFromB64PKCS succeeds; a null key makes cipher.init throw, which leads
     * to the plaintext fallback.
     */
    private PublicKey mPubKey;
    /**
     * Name of the single outgoing parameter that carries the Base64 ciphertext; while it is null,
     * no encryption happens.
     */
    private String mCipherText;
    /**
     * Name written before the time token inside the plaintext; while it is null, no encryption
     * happens.
     */
    private String mCipherToken;
    private int mTimeBias;

    /**
     * Seconds added to the client clock when building the time token.
     */
    public int getTimeBias() {
        return mTimeBias;
    }
    public void setTimeBias(int timeBias) {
        mTimeBias = timeBias;
    }

    public String getCipherText() {
        return mCipherText;
    }
    public void setCipherText(String str) {
        mCipherText = str;
    }

    public String getCipherToken() {
        return mCipherToken;
    }
    public void setCipherToken(String str) {
        mCipherToken = str;
    }

    /**
     * Treats the decoded bytes as X.509 SubjectPublicKeyInfo and builds an RSA key from them. Any
     * exception is swallowed, so the result is reported only through the boolean return value.
     */
    public boolean setPublicKeyFromB64PKCS(String b64PKCS) {
        byte[] bytePKCS = Base64.base64ToByteArray(b64PKCS);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(bytePKCS);
        try {
            // Cleared before parsing so a failed call leaves no earlier key behind, and the return
            // value reflects this call alone.
            mPubKey = null;
            mPubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);
        } catch (Exception e) {
        }
        return mPubKey != null;
    }

    private TestingConfig mTestingConfig;
    /**
     * Lets tests fix the provider and the random source that PKCS#1 padding draws on, which can
     * make the ciphertext repeatable.
     */
    public static class TestingConfig {
        private Provider provider;
        private SecureRandom random;
        public TestingConfig(Provider _provider, SecureRandom _random) {
            provider = _provider;
            random = _random;
        }
    }
    public final void setTestingConfig(TestingConfig config) {
        mTestingConfig = config;
    }

    @Deprecated
    public List<BasicKeyValuePair> encryptFromParamList(List<BasicKeyValuePair> postParams) {
        // Epoch seconds, truncated to int, plus the bias; with a clock of 1000 seconds and a bias
        // of -30, the token is 970.
        int timeToken = (int)(System.currentTimeMillis() / 1000) + mTimeBias;
        return encryptFromParamList(postParams, timeToken);
    }

    public List<BasicKeyValuePair> encryptFromParamList(List<BasicKeyValuePair> postParams, int timeToken) {
        // Starts as the caller's own list, which is returned as is when encryption is not set up
        // or fails.
        List<BasicKeyValuePair> requestData = postParams;
        String plainReqStr =  format(postParams, "UTF-8");
        String cipherReqStr = encryptFromString(plainReqStr, timeToken);
        if(cipherReqStr != null){
            requestData = new ArrayList<BasicKeyValuePair>();
            // The whole encoded parameter set becomes one pair whose name is mCipherText and whose
            // value is the Base64 ciphertext.
            requestData.add(new BasicKeyValuePair(mCipherText, cipherReqStr));
        }
        return requestData;
    }

    private String format(final List <? extends BasicKeyValuePair> parameters, final String charset) {
        final StringBuilder result = new StringBuilder();
        for (final BasicKeyValuePair parameter : parameters) {
            // Names and values are encoded separately so that & or = inside them cannot split a
            // pair. A null value becomes empty, so (a, null) and (b, "x y") give a=&b=x+y.
            final String encodedName = encode(parameter.first, charset);
            final String value = parameter.second;
            final String encodedValue = value != null ? encode(value, charset) : "";
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encodedName);
            result.append("=");
            result.append(encodedValue);
        }
        return result.toString();

    }

    private static String encode(final String content, final String charset) {
        try {
            // Falls back to ISO-8859-1 when charset is null. An unknown charset name is rethrown
            // unchecked, so callers need not catch it.
            return URLEncoder.encode(content, charset != null ? charset : "ISO-8859-1");
        } catch (final UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    private String encryptFromString(String request, int timeToken) {
        String cipherReqData = null;

        if(mCipherText != null && mCipherToken != null) {
            // The plaintext layout is token=time&params; with token name t, time 970 and params
            // a=1, it is t=970&a=1.
            String data = mCipherToken + "=" + Integer.toString(timeToken) +
                    "&" + request;

            // getBytes uses the platform default charset, not the UTF-8 used for the URL encoding
            // above.
            byte[] cipherTokenData = encryptFromByte(data.getBytes());
            if (cipherTokenData != null) {
                cipherReqData = Base64.byteArrayToBase64(cipherTokenData);
            }
        }
        return cipherReqData;
    }

    private byte[] encryptFromByte(byte[] requestData) {
        byte[] cipherReqData = null;
        try {
            Cipher cipher = null;

            // A testing config overrides both the provider and the randomness. Otherwise the
            // default provider and its own random source are used.
            if (mTestingConfig != null) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", mTestingConfig.provider);
                cipher.init(Cipher.ENCRYPT_MODE, mPubKey, mTestingConfig.random);
            } else {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, mPubKey);
            }

            // PKCS#1 v1.5 accepts at most the key size in bytes minus 11 in one call, so 245 bytes
            // for a 2048-bit key. Longer input throws here.
            cipherReqData = cipher.doFinal(requestData);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return cipherReqData;
    }
}
