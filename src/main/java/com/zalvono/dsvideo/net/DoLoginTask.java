/*
 * Logs in to SYNO.API.Auth and parses the reply as a LoginVo. The account and password go through
 * CgiEncryption, and session, client time, OTP and trusted-device fields are then appended to the
 * list it returns. The request version is the highest of 6, 5, 4 or 1 that the server's advertised
 * maximum allows, and it decides which device-trust fields are sent.
 */
package com.zalvono.dsvideo.net;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.model.LoginData;
import com.zalvono.dsvideo.vos.LoginVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DoLoginTask extends NetworkTask<Void, Void, LoginVo> {
    private static final String SZ_OTP_CODE = "otp_code";
    private static final String SZ_DEVICE_ID = "device_id";
    private static final String SZ_DEVICE_NAME = "device_name";

    private static final String SZ_ENABLE_DEVICE_TOKEN = "enable_device_token";

    private static final String API_NAME = "SYNO.API.Auth";
    private static final String API_METHOD = "login";

    private static final int API_VERSION = 1;
    private static final int API_VERSION_PORTAL = 4;

    private static final int API_VERSION_OTP_ENFORCED = 5;
    /**
     * Public, so other classes can check whether a version supports trusted devices.
     */
    public static final int API_VERSION_6_TRUST_DEVICE = 6;

    private final LoginData mLoginData;
    private final CgiEncryption mEncrypt;

    public DoLoginTask(LoginData loginData, CgiEncryption encrypt) {
        this.mEncrypt = encrypt;
        this.mLoginData = loginData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public LoginVo doNetworkAction() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("account", mLoginData.getAccount()));
        params.add(new BasicKeyValuePair("passwd", mLoginData.getPassword()));
        // Only the credentials go through encryption; the later pairs are appended to the list it
        // returns.
        List encryptedParams = mEncrypt.encryptFromParamList(params);
        encryptedParams.add(new BasicKeyValuePair("session", "VideoStation"));
        // Client time is sent in whole seconds since the epoch.
        encryptedParams.add(new BasicKeyValuePair("client_time", String.valueOf(System.currentTimeMillis() / 1000)));

        int maxApiVersion = WebAPI.getInstance().getApiMaxVersion(API_NAME);
        // Picks the highest supported step. For example, a server maximum of 5 gives 5, 7 gives 6,
        // and 3 falls through to 1.
        int version = API_VERSION;
        if (maxApiVersion >= API_VERSION_6_TRUST_DEVICE) {
            version = API_VERSION_6_TRUST_DEVICE;
        } else if (maxApiVersion >= API_VERSION_OTP_ENFORCED) {
            version = API_VERSION_OTP_ENFORCED;
        } else if (maxApiVersion >= API_VERSION_PORTAL) {
            version = API_VERSION_PORTAL;
        }

        // The OTP code is sent once and then cleared from the LoginData, so a retry with the same
        // object does not resend it.
        if (mLoginData != null && !TextUtils.isEmpty(mLoginData.getOtpCode())) {
            encryptedParams.add(new BasicKeyValuePair(SZ_OTP_CODE, mLoginData.getOtpCode()));
            // The device-token request goes only with an OTP code and only on version 6 or higher.
            if (version >= API_VERSION_6_TRUST_DEVICE && mLoginData.getEnableDeviceToken()) {
                encryptedParams.add(new BasicKeyValuePair(SZ_ENABLE_DEVICE_TOKEN, "yes"));
            }
            mLoginData.setOtpCode(null);
        }
        if (version >= API_VERSION_6_TRUST_DEVICE) {
            // A device id stored for this host and account is sent with a name built from the
            // device model. Without a stored id, neither field is sent.
            String deviceId = TrustDeviceManager.getInstance(App.getContext()).getDeviceId(mLoginData.getHost(), mLoginData.getAccount());
            if (!TextUtils.isEmpty(deviceId)) {
                encryptedParams.add(new BasicKeyValuePair(SZ_DEVICE_ID, deviceId));
                encryptedParams.add(new BasicKeyValuePair(SZ_DEVICE_NAME, Build.MODEL + " - DS video"));
            }
        }
        WebAPIRequest request = new WebAPIRequest();
        request.setApiName(API_NAME).setApiMethod(API_METHOD).setApiVersion(version);
        request.putParams(encryptedParams);

        JsonReader jsonReader = null;
        try {
            // The reader wraps the response stream and is closed in finally, whether parsing
            // succeeds or throws.
            jsonReader = new JsonReader(new InputStreamReader(request.doRequest(API_NAME), StandardCharsets.UTF_8));
            return new Gson().fromJson(jsonReader, LoginVo.class);
        } finally {
            if (jsonReader != null) {
                jsonReader.close();
            }
        }
    }

}
