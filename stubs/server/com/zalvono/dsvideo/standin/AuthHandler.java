package com.zalvono.dsvideo.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the media server: API table, login encryption, login/logout and the session test
 * (SYNO.API.Info, SYNO.API.Encryption, SYNO.API.Auth, SYNO.Core.Desktop.Timeout).
 */
class AuthHandler implements StandInServer.Handler {

    static final int ERR_PASSWORD = 400, ERR_OTP_REQUIRED = 403, ERR_OTP_WRONG = 404;

    private final StandInState state;
    private final Map<String, String[]> apis;

    AuthHandler(StandInState state, Map<String, String[]> apis) {
        this.state = state;
        this.apis = apis;
    }

    @Override
    public JsonElement handle(StandInServer.Call call) throws StandInServer.ApiError {
        switch (call.api + " " + call.method) {
            case "SYNO.API.Info query":
                return query(call.param("query"));
            case "SYNO.API.Encryption getinfo":
                return encryptionInfo();
            case "SYNO.API.Auth login":
                return login(call);
            case "SYNO.API.Auth logout":
                if (call.session != null) state.sessions.remove(call.session.sid);
                return null;
            case "SYNO.Core.Desktop.Timeout check":
                call.requireSession();
                return null;
            default:
                throw new StandInServer.ApiError(StandInServer.ERR_NO_METHOD);
        }
    }

    /** {@code query=all} or a comma list of API names; unknown names are left out. */
    private JsonObject query(String query) throws StandInServer.ApiError {
        if (query == null) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String[]> e : apis.entrySet()) {
            if (query.equals("all") || ("," + query + ",").contains("," + e.getKey() + ",")) {
                JsonObject api = new JsonObject();
                api.addProperty("maxVersion", Integer.parseInt(e.getValue()[1]));
                api.addProperty("minVersion", 1);
                api.addProperty("path", e.getValue()[0]);
                data.add(e.getKey(), api);
            }
        }
        return data;
    }

    private JsonObject encryptionInfo() {
        JsonObject data = new JsonObject();
        data.addProperty("public_key", Base64.getEncoder().encodeToString(state.loginKeys.getPublic().getEncoded()));
        data.addProperty("cipherkey", state.cipherKey);
        data.addProperty("ciphertoken", state.cipherToken);
        data.addProperty("server_time", System.currentTimeMillis() / 1000);
        return data;
    }

    private JsonObject login(StandInServer.Call call) throws StandInServer.ApiError {
        Map<String, String> p = new LinkedHashMap<>(call.params);
        String sealed = p.get(state.cipherKey);
        if (sealed != null) {
            p.putAll(decrypt(sealed));
        }
        StandInState.Account account = state.accounts.get(p.getOrDefault("account", ""));
        if (account == null || !account.password.equals(p.get("passwd"))) {
            throw new StandInServer.ApiError(ERR_PASSWORD);
        }
        String did = null;
        if (account.otp != null && !account.name.equals(state.deviceTokens.get(p.getOrDefault("device_id", "")))) {
            String otp = p.get("otp_code");
            if (otp == null || otp.isEmpty()) throw new StandInServer.ApiError(ERR_OTP_REQUIRED);
            if (!otp.equals(account.otp)) throw new StandInServer.ApiError(ERR_OTP_WRONG);
            if (call.version >= 6 && "yes".equals(p.get("enable_device_token"))) {
                did = state.newDeviceToken(account);
            }
        }
        if (!account.videoAccess) throw new StandInServer.ApiError(StandInServer.ERR_NO_PERMISSION);

        StandInState.Session session = state.newSession(account);
        call.replyHeaders.put("Set-Cookie", "id=" + session.sid + "; path=/");
        JsonObject data = new JsonObject();
        data.addProperty("sid", session.sid);
        data.addProperty("is_portal_port", false);
        if (did != null) data.addProperty("did", did);
        return data;
    }

    /**
     * The client sends {@code <cipherkey>=base64(RSA(<ciphertoken>=<time>&account=..&passwd=..))};
     * gives back the form pairs after the token pair.
     */
    private Map<String, String> decrypt(String sealed) throws StandInServer.ApiError {
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, state.loginKeys.getPrivate());
            plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(sealed)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        StandInServer.parseForm(plain, fields);
        if (fields.remove(state.cipherToken) == null) throw new StandInServer.ApiError(StandInServer.ERR_BAD_PARAM);
        return fields;
    }
}
