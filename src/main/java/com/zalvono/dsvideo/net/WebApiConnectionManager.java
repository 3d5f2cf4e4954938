/*
 * Client for a video server's Web API. It finds the APIs the server offers, logs in with encrypted
 * credentials, and then lists libraries, videos, folders, collections and recordings, opens and
 * closes streams, and reads and writes watch status, subtitles and playback settings. Most calls
 * build a list of form fields and pass it to doWebApiQuery, which adds api, method and version,
 * resolves the path from the API table in mWebApi and POSTs through one shared SyHttpClient whose
 * cookie store keeps the session. Each reply is parsed from JSON, success=false becomes a
 * WebApiException carrying the server's code, and the response is closed in finally. login must
 * run first because it sets the server URL and fills the API table that every later call and URL
 * builder resolves against. State is shared through the singleton, a static cached session id, and
 * login data and an API table that are saved and restored.
 */
package com.zalvono.dsvideo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.GeneralConfig;
import com.zalvono.dsvideo.PinCodeManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.exception.ApiNotFoundException;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.model.API;
import com.zalvono.dsvideo.model.CipherData;
import com.zalvono.dsvideo.model.FilterData;
import com.zalvono.dsvideo.model.FolderItems;
import com.zalvono.dsvideo.model.GroupItems;
import com.zalvono.dsvideo.model.JsonParser;
import com.zalvono.dsvideo.model.LoginData;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.WebApi;
import com.zalvono.dsvideo.model.vo.AudioTrackVo;
import com.zalvono.dsvideo.model.vo.BaseApiV2Vo;
import com.zalvono.dsvideo.model.vo.BaseSubErrorsVo;
import com.zalvono.dsvideo.model.vo.BaseVo;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.CollectionListVo;
import com.zalvono.dsvideo.model.vo.CollectionVideo;
import com.zalvono.dsvideo.model.vo.FolderContentVo;
import com.zalvono.dsvideo.model.vo.GroupListVo;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.LibraryListVo;
import com.zalvono.dsvideo.model.vo.LoginVo;
import com.zalvono.dsvideo.model.vo.MetadataV2Vo;
import com.zalvono.dsvideo.model.vo.PlaybackSettingVo;
import com.zalvono.dsvideo.model.vo.StreamInfoVo;
import com.zalvono.dsvideo.model.vo.SubtitleSearchResultVo;
import com.zalvono.dsvideo.model.vo.SubtitleV2Vo;
import com.zalvono.dsvideo.model.vo.TimelineVo;
import com.zalvono.dsvideo.model.vo.TrackInfoVo;
import com.zalvono.dsvideo.model.vo.VideoListV2Vo;
import com.zalvono.dsvideo.model.vo.VideoStationInfoVo;
import com.zalvono.dsvideo.model.vo.WatchStatusVo;
import com.zalvono.dsvideo.model.vo.prarms.FileParam;
import com.zalvono.dsvideo.model.vo.prarms.HlsParam;
import com.zalvono.dsvideo.model.vo.prarms.HlsRemuxParam;
import com.zalvono.dsvideo.model.vo.prarms.SubtitleOffsetVo;
import com.zalvono.dsvideo.player.SrtParser;
import com.zalvono.dsvideo.player.Subtitle;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.CipherPersistentCookieStore;
import com.zalvono.sylib.syhttp3.cookieStore.CookieMigrator;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ArrayUtils;

/**
 * One shared manager holds the server address, the API table, the login data and the HTTP client,
 * so every screen sees the same session. getInstance restores saved state on first use, and
 * createNewInstance starts over empty.
 */
public class WebApiConnectionManager {
    /**
     * Field names that doWebApiQuery and queryAll add to every request. The server reads them to
     * choose the API, its method and the version to run.
     */
    private static final String VERSION = "version";
    private static final String METHOD = "method";
    private static final String REQUEST = "request";
    private static final String API = "api";
    private static final String QUERY_PATH = "query.cgi";
    /**
     * Used for both the connect timeout and the read timeout of the shared client, so a call can
     * wait up to 60 seconds in each phase before connect rethrows the timeout with a readable
     * message.
     */
    private static final int TIMEOUT_SEC = 60;
    public static final String SYNO_API_INFO = "SYNO.API.Info";
    public static final String SYNO_API_AUTH = "SYNO.API.Auth";
    public static final String SYNO_API_ENCRYPTION = "SYNO.API.Encryption";
    public static final String SYNO_CORE_DESKTOP_TIMEOUT = "SYNO.Core.Desktop.Timeout";
    /**
     * Thresholds checked against the highest SYNO.API.Auth version the server lists. loginDSM
     * sends the highest of 6, 5 and 4 that the server reaches, and version 1 when it reaches none
     * of them.
     */
    public static final int API_VERSION_PORTAL = 4;
    public static final int API_VERSION_OTP_ENFORCED = 5;
    public static final int API_VERSION_6_TRUST_DEVICE = 6;
    /**
     * Version of the cookie storage format. cookieMigrate writes this value after moving cookies,
     * so a stored 0 triggers one migration and a stored 1 means it is done.
     */
    private static final int COOKIE_PREF_VERSION = 1;
    private static final String KEY_MIGRATE_COOKIE = "common_cookie";

    /**
     * Static, so it outlives any single instance, including one replaced by createNewInstance.
     * Once read from the cookie store it is reused by every URL builder until clearSession sets it
     * back to null.
     */
    private static String sessionId = null;
    /**
     * Volatile so that the unlocked first check in getInstance sees an instance that another
     * thread has fully built and published.
     */
    private static volatile WebApiConnectionManager sInstance;
    public static final String SYNO_ENTRY_REQUEST = "SYNO.Entry.Request";
    /**
     * Holds the server base URL and the table of API names, paths and version ranges that
     * getConnectURL, getApi and getMaxApiVersion read. queryAll fills it, storeData writes it out
     * and restoreData reads it back.
     */
    private WebApi mWebApi = new WebApi();
    private LoginData mLoginData;
    /**
     * Created on first use by getHttpClient and then shared by all requests, so its cookie handler
     * carries the login session into every later call.
     */
    private SyHttpClient mClient;
    private Context mContext;
    private static final String TAG = "WebApiConnectionManager";

    /**
     * Replaces the shared instance with a new one under the class lock. Unlike getInstance, it
     * does not restore saved login data or the API table, so the returned manager needs login
     * before any other call can resolve an API path.
     */
    public static WebApiConnectionManager createNewInstance() {
        synchronized (WebApiConnectionManager.class) {
            sInstance = new WebApiConnectionManager();
        }
        return sInstance;
    }

    /**
     * Double-checked locking: only the first caller that finds no instance creates one and reloads
     * the saved LoginData and API table. Later callers skip both the lock and the restore.
     */
    public static WebApiConnectionManager getInstance() {
        if (sInstance == null) {
            synchronized (WebApiConnectionManager.class) {
                if (sInstance == null) {
                    sInstance = createNewInstance();
                    sInstance.restoreData();
                }
            }
        }

        return sInstance;
    }

    /**
     * SYNO.API.Info, version 1 only, is registered at query.cgi before anything else, because
     * queryAll needs this one known path to fetch the list of all other APIs.
     */
    public WebApiConnectionManager() {
        mWebApi.addApi(SYNO_API_INFO, 1, 1, QUERY_PATH);
        mContext = App.getContext();
    }

    /**
     * Saves the login data and the API table so restoreData can rebuild the state in a later
     * process. login calls it once the server has accepted the credentials or the existing
     * session.
     */
    private void storeData() {
        if (null != mLoginData) {
            mLoginData.storeData();
        }
        mWebApi.saveToFile();
    }

    /**
     * A fresh LoginData is always created before reading, so mLoginData is non-null after
     * getInstance even when nothing was saved before.
     */
    private void restoreData() {
        mLoginData = new LoginData();
        mLoginData.restoreData();
        mWebApi.readFromFile();
    }

    /**
     * Clears the saved credentials, the API table and the cached session id. The cookie store is
     * not touched here. mLoginData must be set, as it is after login or restoreData.
     */
    private void clearData() {
        mLoginData.clearData();
        mWebApi.clear();
        clearSession();
    }

    /**
     * Forgets only the cached id. The next getSessionId reads the id cookie from the cookie store
     * again.
     */
    public void clearSession() {
        sessionId = null;
    }

    public LoginData getLoginData() {
        return mLoginData;
    }

    /**
     * Creates the client lazily under the same class-wide lock as the singleton, so concurrent
     * first requests build only one client.
     */
    private SyHttpClient getHttpClient() {
        if (mClient == null) {
            synchronized (WebApiConnectionManager.class) {
                if (mClient == null) {
                    mClient = createSyHttpClient();
                }
            }
        }
        return mClient;
    }

    /**
     * Certificate checks and fingerprint checks are both turned on. Cookies go through a
     * CookieManager with ACCEPT_ALL over the cipher cookie store, which is where the login session
     * cookie lands for later requests and for getSessionId.
     */
    private SyHttpClient createSyHttpClient() {
        SyHttpClient client = new SyHttpClient();
        client.setConnectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT_SEC, TimeUnit.SECONDS);
        client.setVerifyCertificate(true);
        // The CookieManager applies the session cookies to the client's requests; getSessionId
        // reads the id cookie from the cookie store.
        CookieManager cookieManager = new CookieManager(getCookieStore(), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        client.setVerifyCertificateFingerprint(true);
        return client;
    }

    /**
     * Sends every Web API call as a POST. A non-2xx status closes the response and becomes an
     * IOException carrying the code, so a 502 gives "Http response error, code:502". A socket
     * timeout is rethrown as a new SocketTimeoutException with the localized timeout text. The
     * caller owns the returned response and must close it.
     */
    private Response connect(URL url, RequestBody requestBody) throws IOException {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Response response;
        try {
            response = getHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Http response error, code:" + response.code());
            }
        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException(mContext.getString(R.string.error_timeout));
        }

        return response;
    }

    /**
     * Returns a new store object on each call, built from the app context. The cookie handler in
     * createSyHttpClient, removeAll in login and the lookup in getSessionId each use their own
     * instance.
     */
    private CipherPersistentCookieStore getCookieStore() {
        return new CipherPersistentCookieStore(mContext);
    }

    /**
     * Does the work once per storage version. When the stored version is 0, cookies under the old
     * preference names are moved into cipher preferences and the version is set to 1, so later
     * calls return early at the isNeedMigrate check.
     */
    public static void cookieMigrate(Context context) {
        if (!CookieMigrator.isNeedMigrate(context, KEY_MIGRATE_COOKIE, COOKIE_PREF_VERSION)) {
            return;
        }

        int version = CookieMigrator.getCookiePrefVersion(context, KEY_MIGRATE_COOKIE, 0);
        if (version == 0) {
            CookieMigrator.migrateToCipherPrefs(context, "cookieStore", "synoCookieStore", true);
            CookieMigrator.updateCookieVersion(context, KEY_MIGRATE_COOKIE, COOKIE_PREF_VERSION);
        }
    }

    /**
     * Shared request path for the Web API calls. A null list is replaced by an empty one.
     * Otherwise the caller's list is changed in place by appending api, method and version, so a
     * list must not be passed to a second call. The target URL comes from the API table, so
     * queryAll must have loaded this API first.
     */
    private Response doWebApiQuery(String api, String method, int version, List<BasicKeyValuePair> params) throws IOException {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(new BasicKeyValuePair(API, api));
        params.add(new BasicKeyValuePair(METHOD, method));
        params.add(new BasicKeyValuePair(VERSION, Integer.toString(version)));
        SyFormEncodingBuilder syFormEncodingBuilder = new SyFormEncodingBuilder();
        syFormEncodingBuilder.addAll(params);
        return connect(getConnectURL(api, version), syFormEncodingBuilder.build());
    }

    /**
     * Resolves the path registered for this API and version against the server URL. The
     * IOException that the table lookup may throw is passed on to the caller unchanged.
     */
    private URL getConnectURL(String apiName, int version) throws IOException {
        URL api = mWebApi.getConnectURL(apiName, version);
        return api;
    }

    /**
     * Falls back to 1 when the table lookup throws. In that case loginDSM asks for Auth version 1
     * and getPosterUri asks for Poster version 1.
     */
    private int getMaxApiVersion(String apiName) {
        int maxApiVersion = 1;
        try {
            maxApiVersion = mWebApi.getMaxVersion(apiName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return maxApiVersion;
    }

    public API getApi(String apiName, int version) throws IOException {
        return mWebApi.getApi(apiName, version);
    }

    /**
     * Looks up an API by name only. The URL builders below use it and write their own fixed
     * version into the URL.
     */
    private API getApi(String apiName) throws ApiNotFoundException {
        return mWebApi.getApi(apiName);
    }

    /**
     * The stored base URL, which getPosterUri and getBackDropUrl build on. The stream and subtitle
     * URL builders use getRealURL instead.
     */
    private URL getURL() {
        return mWebApi.getURL();
    }

    public URL getRealURL() {
        return mWebApi.getRealURL();
    }

    /**
     * Returns the cached id when one is set. Otherwise it looks up the "id" cookie for the server
     * URL. If RelayUtil.isQuickConnectId accepts the host and a relay record exists, the record's
     * real URL is used for the lookup instead. Only an id that is found gets cached. With no such
     * cookie or a bad URI it returns an empty string, and the next call looks again.
     */
    private String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        }

        try {
            URL realURL = mWebApi.getURL();
            String host = realURL.getHost();
            if (RelayUtil.isQuickConnectId(host)) {
                RelayRecord relayRecord = RelayUtil.getRelayRecord(host);
                if (relayRecord != null) {
                    realURL = relayRecord.getRealURL();
                }
            }
            if (realURL != null) {
                URI realUriURI = realURL.toURI();
                List<HttpCookie> cookieList = getCookieStore().get(realUriURI);
                // Cookie names are compared ignoring case, so a cookie named "ID" also matches.
                for (HttpCookie cookie : cookieList) {
                    if (cookie.getName().equalsIgnoreCase("id")) {
                        sessionId = cookie.getValue();
                        return sessionId;
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "getSessionId", e);
        }
        return "";
    }

    /**
     * Closes only the body. A null response, as left when connect threw before assigning it, is
     * ignored.
     */
    private void closeSilently(Response response) {
        if (response != null) {
            response.body().close();
        }
    }

    /**
     * Swallows close errors, so cleanup in a finally block never replaces the exception already in
     * flight.
     */
    private void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Must run before other calls: it sets the server URL, and queryAll then loads the API table
     * from that server. With isRetry the existing session is tested first, and only a failed test
     * leads to a full login; when the session is still valid the method returns null. Without
     * isRetry all cookies are dropped first. Afterwards the data is saved and getVideoStationInfo
     * checks the server, which can still throw after a successful login.
     */
    public LoginVo login(LoginData loginData, boolean isRetry, String verifyCode,
                         boolean enableDeviceToken) throws IOException {
        LoginVo loginVo = null;
        // Set before any request because loginDSM reads the account, password and host from this
        // field.
        mLoginData = loginData;

        mWebApi.setURL(loginData.getURL());
        queryAll();

        // On retry the stored cookie session is kept if the probe works. Any IOException from the
        // probe clears the cached id and logs in again with the same OTP code.
        if (isRetry) {
            try {
                testSession();
            } catch (IOException e) {
                clearSession();
                loginVo = loginDSM(verifyCode, enableDeviceToken);
            }
        } else {
            // Dropping all cookies and the cached id keeps the new login from reusing a session
            // left by an earlier account or server.
            getCookieStore().removeAll();
            clearSession();
            loginVo = loginDSM(verifyCode, enableDeviceToken);
        }

        // Saved before getVideoStationInfo runs, so the login data and API table are stored even
        // if that check then throws.
        storeData();
        getVideoStationInfo();

        return loginVo;
    }

    /**
     * Builds the SYNO.API.Info request itself instead of calling doWebApiQuery, adds query=all,
     * and posts it to the query.cgi path registered in the constructor. The returned map from API
     * name to path and versions is merged into the table that every later call resolves against.
     */
    private void queryAll() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("query", "all"));
        params.add(new BasicKeyValuePair(API, SYNO_API_INFO));
        params.add(new BasicKeyValuePair(METHOD, "query"));
        params.add(new BasicKeyValuePair(VERSION, Integer.toString(1)));

        SyFormEncodingBuilder syFormEncodingBuilder = new SyFormEncodingBuilder();
        syFormEncodingBuilder.addAll(params);

        Response response = null;
        try {
            response = connect(getConnectURL(SYNO_API_INFO, 1), syFormEncodingBuilder.build());
            JsonParser<BaseVo<HashMap<String, API>>> jsonParser = new JsonParser<BaseVo<HashMap<String, API>>>() {
            };
            BaseVo<HashMap<String, API>> baseVo = jsonParser.parse(response.body().charStream());
            // success=false becomes a WebApiException with the server's error code. Every JSON
            // call below repeats this same check.
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            mWebApi.addAll(baseVo.getData());
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Calls SYNO.Core.Desktop.Timeout check only as a probe. A failed request or a success=false
     * reply tells login that the stored session is not usable.
     */
    private void testSession() throws IOException {
        Response response = null;
        try {
            response = doWebApiQuery(SYNO_CORE_DESKTOP_TIMEOUT, "check", 1, null);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Fetches the server's public key, cipher key, cipher token and time, and loads them into a
     * CgiEncryption that loginDSM uses to encrypt the account fields. The time bias is server
     * seconds minus device seconds: a server time of 1000 against a device time of 1003 gives -3.
     */
    private CgiEncryption getEncryptionData() throws IOException {
        Response response = null;
        CgiEncryption cgiEncryption;
        try {
            response = doWebApiQuery(SYNO_API_ENCRYPTION, "getinfo", 1, null);
            JsonParser<BaseVo<CipherData>> jsonParser = new JsonParser<BaseVo<CipherData>>() {
            };
            BaseVo<CipherData> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            CipherData tempCipher = baseVo.getData();
            cgiEncryption = new CgiEncryption();
            cgiEncryption.setPublicKeyFromB64PKCS(tempCipher.getPublicKey());
            cgiEncryption.setCipherText(tempCipher.getCipherKey());
            cgiEncryption.setCipherToken(tempCipher.getCipherToken());
            cgiEncryption.setTimeBias(tempCipher.getServerTime() - (int) (System.currentTimeMillis() / 1000));
        } finally {
            closeSilently(response);
        }
        return cgiEncryption;
    }

    /**
     * @param otpCode required if the account has OTP enabled
     * @param enableDeviceToken used when otpCode is not empty
     */
    private LoginVo loginDSM(String otpCode, boolean enableDeviceToken) throws IOException {
        // New cipher data is fetched for each login attempt. The account and password are
        // encrypted together into new fields, and the session name and client time are added
        // afterwards in plain form.
        CgiEncryption cipher = getEncryptionData();
        List<BasicKeyValuePair> authParams = new ArrayList<>();
        authParams.add(new BasicKeyValuePair("account", mLoginData.getAccount()));
        authParams.add(new BasicKeyValuePair("passwd", mLoginData.getPassword()));
        List<BasicKeyValuePair> encryptedParams = cipher.encryptFromParamList(authParams);
        encryptedParams.add(new BasicKeyValuePair("session", "VideoStation"));
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        encryptedParams.add(new BasicKeyValuePair("client_time", time));

        // Picks the highest known Auth version the server supports. A maximum of 7 gives 6, 5
        // gives 5, 4 gives 4, and 3 or a failed lookup gives 1.
        int maxApiVersion = getMaxApiVersion(SYNO_API_AUTH);
        int reqVersion = 1;
        if (maxApiVersion >= API_VERSION_6_TRUST_DEVICE) {
            reqVersion = API_VERSION_6_TRUST_DEVICE;
        } else if (maxApiVersion >= API_VERSION_OTP_ENFORCED) {
            reqVersion = API_VERSION_OTP_ENFORCED;
        } else if (maxApiVersion >= API_VERSION_PORTAL) {
            reqVersion = API_VERSION_PORTAL;
        }

        // The OTP code is sent only when it is non-empty. The device-token flag rides only with
        // it, and only on version 6 or later, so enableDeviceToken alone has no effect.
        if (!TextUtils.isEmpty(otpCode)) {
            encryptedParams.add(new BasicKeyValuePair("otp_code", otpCode));
            //add enable-token, if >=6 and isEnableDeviceToken
            if (reqVersion >= API_VERSION_6_TRUST_DEVICE && enableDeviceToken) {
                encryptedParams.add(new BasicKeyValuePair("enable_device_token", "yes"));
            }
        }

        //check deviceId if used
        if (reqVersion >= API_VERSION_6_TRUST_DEVICE) {
            String deviceID = TrustDeviceManager.getInstance(App.getContext()).getDeviceId(
                    mLoginData.getHost(), mLoginData.getAccount());
            if (!TextUtils.isEmpty(deviceID)) {
                encryptedParams.add(new BasicKeyValuePair("device_id", deviceID));
                encryptedParams.add(new BasicKeyValuePair("device_name", Build.MODEL + " - DS video"));
            }
        }

        Response response = null;
        try {
            response = doWebApiQuery(SYNO_API_AUTH, "login", reqVersion, encryptedParams);
            JsonParser<BaseVo<LoginVo>> jsonParser = new JsonParser<BaseVo<LoginVo>>() {
            };
            BaseVo<LoginVo> loginVoBaseVo = jsonParser.parse(response.body().charStream());
            if (!loginVoBaseVo.getSuccess()) {
                throw new WebApiException(loginVoBaseVo.getError().getCode());
            }
            LoginVo loginVo = loginVoBaseVo.getData();
            // A device id in the reply is stored under the host and account, so the next login on
            // version 6 or later sends it back as device_id.
            if (loginVo != null) {
                String did = loginVo.getDID();
                //save here
                if (!TextUtils.isEmpty(did)) {
                    TrustDeviceManager.getInstance(App.getContext()).addDeviceId(
                            mLoginData.getHost(), mLoginData.getAccount(), did);
                }
            }
            return loginVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Must succeed for login to finish. When isSupportAppletvOS() is false the call throws
     * WebApiException(8). Otherwise the manager, remux, transcode and subtitle-search flags are
     * copied into GeneralConfig for the rest of the app to read.
     */
    private VideoStationInfoVo getVideoStationInfo() throws IOException {
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Info", "getinfo", 1, null);
            JsonParser<BaseVo<VideoStationInfoVo>> jsonParser = new JsonParser<BaseVo<VideoStationInfoVo>>() {
            };
            BaseVo<VideoStationInfoVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoStationInfoVo stationInfoVo = baseVo.getData();
            if (!stationInfoVo.isSupportAppletvOS()) {
                throw new WebApiException(8);
            }

            GeneralConfig.setIsManager(stationInfoVo.isManager());
            GeneralConfig.setSupportRemux(stationInfoVo.isSupportRemux());
            GeneralConfig.setSupportTranscode(stationInfoVo.isSupportTranscode());
            GeneralConfig.setEnableSearchSub(stationInfoVo.isSubtitleSearchEnabled());
            return stationInfoVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The reply body is not parsed. Local data is cleared only when the request itself returned,
     * so a network failure leaves the credentials, the API table and the cached id in place.
     */
    public void logout() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("session", "VideoStation"));
        Response response = null;
        try {
            response = doWebApiQuery(SYNO_API_AUTH, "logout", 1, params);
            clearData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * apiVersion is sent as given and is not checked against the API table before the request.
     */
    public LibraryListVo getLibraryList(int apiVersion) throws IOException {
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Library", "list", apiVersion, null);
            JsonParser<BaseVo<LibraryListVo>> jsonParser = new JsonParser<BaseVo<LibraryListVo>>() {
            };
            BaseVo<LibraryListVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }

            LibraryListVo libraryListVo = baseVo.getData();
            return libraryListVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The key "all" matches no case in the switch, so this overload uses the user's saved sort
     * order.
     */
    public VideoItems getVideoList(Library library, int start, int limit) throws IOException {
        return getVideoList(library, "all", start, limit);
    }

    /**
     * The key picks the sort order. The three recently_* keys sort descending by added, release
     * date or watched time. Any other key falls into default and uses sort_type and sort_order
     * from the "Preference" file, which give title ascending when unset. The key must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    public VideoItems getVideoList(Library library, String key, int start, int limit) throws IOException {
        SharedPreferences pref;
        VideoListV2Vo videoListV2Vo;
        List<BasicKeyValuePair> params = new ArrayList<>();
        switch (key) {
            default:
                pref = App.getContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
                String sortType = pref.getString("sort_type", "title");
                String sortOrder = pref.getString("sort_order", "asc");

                params.add(new BasicKeyValuePair("sort_by", sortType));
                params.add(new BasicKeyValuePair("sort_direction", sortOrder));
                break;
            case "recently_added":
                params.add(new BasicKeyValuePair("sort_by", "added"));
                params.add(new BasicKeyValuePair("sort_direction", "desc"));
                break;
            case "recently_release":
                params.add(new BasicKeyValuePair("sort_by", "date"));
                params.add(new BasicKeyValuePair("sort_direction", "desc"));
                break;
            case "recently_watched":
                params.add(new BasicKeyValuePair("sort_by", "watched"));
                params.add(new BasicKeyValuePair("sort_direction", "desc"));
                break;
        }

        // The library id and the filter fields are sent only when set.
        if (library.getId() != null) {
            params.add(new BasicKeyValuePair("library_id", library.getId()));
        }

        if (library.getFilterData() != null) {
            params.addAll(library.getFilterData().createVersion2FilterParams());
        }

        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        //For On Deck
        String[] addition = new String[]{"watched_ratio"};
        params.add(new BasicKeyValuePair("additional", new Gson().toJson(addition)));

        String libraryType = library.getVideoType();
        Response response = null;
        try {
            // The list API is chosen by the library's video type, and the same type tells
            // VideoItems how to build its entries.
            String api = VideoStationAPI.getApiNameByVideoType(libraryType);
            response = doWebApiQuery(api, "list", 2, params);
            JsonParser<BaseVo<VideoListV2Vo>> jsonParser = new JsonParser<BaseVo<VideoListV2Vo>>() {
            };
            BaseVo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            videoListV2Vo = baseVo.getData();
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoListV2Vo, libraryType);
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    public VideoItems getHomePageVideos(Library library, int start, int limit) throws IOException {
        // Recently Added
        return getVideoList(library, "recently_added", start, limit);
    }

    /**
     * Asks the cross-library API for movies under the tmdb_similar policy for one id. The results
     * are always built as movie items.
     */
    public VideoItems getRelatedMovies(String id, int start, int limit) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("policy", "tmdb_similar"));
        params.add(new BasicKeyValuePair("id", id));
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        Response response = null;
        String libraryType = "movie";
        try {
            response = doWebApiQuery("SYNO.VideoStation.AcrossLibrary", "list_movie", 1, params);
            JsonParser<BaseVo<VideoListV2Vo>> jsonParser = new JsonParser<BaseVo<VideoListV2Vo>>() {
            };
            BaseVo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo videoDbListVo = baseVo.getData();
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoDbListVo, libraryType);
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Builds a temporary Library from the id and type and returns its recently added videos
     * through getVideoList.
     */
    public VideoItems getRelatedVideos(String libraryId, String libraryType, int start,
                                       int limit) throws IOException {
        Library library = new Library(libraryId, libraryType);
        return getVideoList(library, "recently_added", start, limit);
    }

    /**
     * Lists one folder sorted by title, with watched_ratio and preview_video 4, as collections and
     * recording groups also send. Items from a tvshow library are built as tvshow_episode, and
     * other types are passed through unchanged.
     */
    public FolderItems getFolderContent(Library library, String id, int start, int limit)
            throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        if (library.getId() != null) {
            params.add(new BasicKeyValuePair("library_id", library.getId()));
        }
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        params.add(new BasicKeyValuePair("id", id));
        params.add(new BasicKeyValuePair("type", library.getType()));
        //for On Deck
        String[] addition = new String[]{"watched_ratio"};
        params.add(new BasicKeyValuePair("additional", new Gson().toJson(addition)));
        //For preview video drawable
        params.add(new BasicKeyValuePair("preview_video", String.valueOf(4)));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Folder", "list", 2, params);
            JsonParser<BaseVo<FolderContentVo>> jsonParser = new JsonParser<BaseVo<FolderContentVo>>() {
            };
            BaseVo<FolderContentVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            FolderContentVo folderContentVo = baseVo.getData();
            String videoType = "tvshow".equals(library.getVideoType())
                    ? "tvshow_episode" : library.getVideoType();
            return FolderItems.createFromFolderContent(folderContentVo, videoType);
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Asks for the libraries under the recently_added policy across all libraries, and returns
     * them without conversion.
     */
    public LibraryListVo getHomePageLibraries() throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("policy", "recently_added"));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.AcrossLibrary", "list_library", 1, params);
            JsonParser<BaseVo<LibraryListVo>> jsonParser = new JsonParser<BaseVo<LibraryListVo>>() {
            };
            BaseVo<LibraryListVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Uses the SYNO.VideoStation2 getinfo when the server lists its Movie API at version 1, and
     * the older getinfo otherwise.
     */
    public VideoItems getVideoInfo(String id, String videoType) throws IOException {
        //Chose API 1 or API 2
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Movie", 1)) {
            return getVideoInfoApi2(id, videoType);
        } else {
            return getVideoInfoApi1(id, videoType);
        }
    }

    /**
     * Always asks for the full set of extra fields, whatever the video type, through version 2 of
     * the type's API.
     */
    private VideoItems getVideoInfoApi1(String id, String videoType) throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        String api = VideoStationAPI.getApiNameByVideoType(videoType);
        params.add(new BasicKeyValuePair("id", id));
        String[] addition = new String[]{"extra", "summary", "file", "actor",
                "writer", "director", "genre", "collection", "watched_ratio", "conversion_produced"};
        params.add(new BasicKeyValuePair("additional", gson.toJson(addition)));

        Response response = null;
        try {
            response = doWebApiQuery(api, "getinfo", 2, params);
            JsonParser<BaseVo<VideoListV2Vo>> jsonParser = new JsonParser<BaseVo<VideoListV2Vo>>() {
            };
            BaseVo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo videoDbListVo = baseVo.getData();
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoDbListVo, videoType);
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The id is parsed as an int and sent as a JSON array, so "42" becomes [42]; a non-numeric id
     * throws NumberFormatException before any request. The extra fields depend on the type:
     * tv_record and the default set gain parental_control when the server lists
     * SYNO.VideoStation2.ParentalControl, and tvshow asks only for summary.
     */
    private VideoItems getVideoInfoApi2(String id, String videoType) throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        String api = VideoStation2API.getApiNameByVideoType(videoType);
        int[] ids = new int[]{Integer.valueOf(id)};
        params.add(new BasicKeyValuePair("id", gson.toJson(ids)));
        switch (videoType) {
            case "tv_record":
                String[] additionalTVRecord = new String[]{"summary", "file", "collection",
                        "watched_ratio", "conversion_produced"};
                if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1)) {
                    // ArrayUtils.add returns a new array one element longer, which is why the
                    // result is assigned back to the variable.
                    additionalTVRecord = (String[]) ArrayUtils.add(additionalTVRecord, "parental_control");
                }
                params.add(new BasicKeyValuePair("additional", gson.toJson(additionalTVRecord)));
                break;
            case "tvshow":
                String[] additionalTVShow = new String[]{"summary"};
                params.add(new BasicKeyValuePair("additional", gson.toJson(additionalTVShow)));
                break;
            default:
                String[] additionalDefault = new String[]{"extra", "summary", "file", "actor",
                        "writer", "director", "genre", "collection",
                        "watched_ratio", "conversion_produced"};
                if (Utils.isSupportedWebAPI("SYNO.VideoStation2.ParentalControl", 1)) {
                    additionalDefault = (String[]) ArrayUtils.add(additionalDefault, "parental_control");
                }
                params.add(new BasicKeyValuePair("additional", gson.toJson(additionalDefault)));
                break;
        }

        Response response = null;
        try {
            response = doWebApiQuery(api, "getinfo", 1, params);
            JsonParser<BaseApiV2Vo<VideoListV2Vo>> jsonParser = new JsonParser<BaseApiV2Vo<VideoListV2Vo>>() {
            };
            BaseApiV2Vo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo videoListV2Vo = baseVo.getData();
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoListV2Vo, videoType);
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Builds a Library with only an id, so this overload sends no filter fields.
     */
    public VideoItems getTVShowEpisodes(String libraryId, String dbId) throws IOException {
        Library library = new Library(libraryId);
        return getTVShowEpisodes(library, dbId);
    }

    /**
     * Asks for episodes in a single page starting at offset 0 with a limit of 1000, so at most
     * 1000 episodes come back. The filter fields are added only when the library carries a filter.
     */
    private VideoItems getTVShowEpisodes(Library library, String dbId) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("offset", "0"));
        params.add(new BasicKeyValuePair("limit", "1000"));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        params.add(new BasicKeyValuePair("library_id", library.getId()));
        params.add(new BasicKeyValuePair("tvshow_id", dbId));
        // Aded for On Deck watched ratio && HLS Remux video_codec
        String[] additional = new String[]{"watched_ratio", "file"};
        params.add(new BasicKeyValuePair("additional", new Gson().toJson(additional)));
        //If there is filter, response different items
        if (library.getFilterData() != null) {
            params.addAll(library.getFilterData().createVersion2FilterParams());
        }

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.TVShowEpisode", "list", 2, params);
            JsonParser<BaseVo<VideoListV2Vo>> jsonParser = new JsonParser<BaseVo<VideoListV2Vo>>() {
            };
            BaseVo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo videoListV2Vo = baseVo.getData();
            // Items are always built as tvshow_episode, whatever the library's own type.
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoListV2Vo, "tvshow_episode");
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Sorted by title, ascending. preview_video is sent only when hasPreview is set.
     */
    public CollectionListVo getCollections(boolean hasPreview, int start, int limit) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        if (hasPreview) {
            params.add(new BasicKeyValuePair("preview_video", String.valueOf(4)));
        }

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Collection", "list", 2, params);
            JsonParser<BaseVo<CollectionListVo>> jsonParser = new JsonParser<BaseVo<CollectionListVo>>() {
            };
            BaseVo<CollectionListVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Lists the videos of one collection with watched_ratio and file details, sorted by title.
     */
    public VideoItems getCollectionVideos(String collectionId, int start, int limit) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", collectionId));
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        // Aded for On Deck watched ratio && HLS Remux video_codec
        String[] additional = new String[]{"watched_ratio", "file"};
        params.add(new BasicKeyValuePair("additional", new Gson().toJson(additional)));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Collection", "video_list", 2, params);
            JsonParser<BaseVo<VideoListV2Vo>> jsonParser = new JsonParser<BaseVo<VideoListV2Vo>>() {
            };
            BaseVo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo videoListV2Vo = baseVo.getData();
            // The items are built with an empty video type.
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(videoListV2Vo, "");
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Only the year category sorts descending; every other category sorts ascending. library_id is
     * wrapped in brackets, so "3" is sent as "[3]", and a tvshow library is queried as
     * tvshow_episode. FilterData.addMetadataParams then adds the filter fields for this category.
     */
    public MetadataV2Vo getMetaDatas(Library library, String type) throws IOException {
        String sortDirection = "year".equals(type) ? "desc" : "asc";
        String libraryType = library.getType();
        if ("tvshow".equals(libraryType)) {
            libraryType = "tvshow_episode";
        }

        List<BasicKeyValuePair> params = new ArrayList<>();
        if (library.getId() != null) {
            params.add(new BasicKeyValuePair("library_id", "[" + library.getId() + "]"));
        }
        params.add(new BasicKeyValuePair("type", libraryType));
        params.add(new BasicKeyValuePair("category", type));
        params.add(new BasicKeyValuePair("sort_by", type));
        params.add(new BasicKeyValuePair("sort_direction", sortDirection));
        FilterData.addMetadataParams(params, type, library.getFilterData());

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Metadata", "list", 2, params);
            JsonParser<BaseVo<MetadataV2Vo>> jsonParser = new JsonParser<BaseVo<MetadataV2Vo>>() {
            };
            BaseVo<MetadataV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Lists the audio tracks for one id and returns the parsed list unchanged.
     */
    public AudioTrackVo getAudioTracks(String id) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.AudioTrack", "list", 1, params);
            JsonParser<BaseVo<AudioTrackVo>> jsonParser = new JsonParser<BaseVo<AudioTrackVo>>() {
            };
            BaseVo<AudioTrackVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Returns the subtitle list for one id through version 2 of the subtitle API; it may be null
     * if the reply carries no data.
     */
    public List<SubtitleV2Vo> getSubtitles(String id) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Subtitle", "list", 2, params);
            JsonParser<BaseVo<List<SubtitleV2Vo>>> jsonParser = new JsonParser<BaseVo<List<SubtitleV2Vo>>>() {
            };
            BaseVo<List<SubtitleV2Vo>> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * A successful reply with no data still throws an IOException here, so callers always get a
     * non-null status.
     */
    public WatchStatusVo getWatchStatus(String id) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.WatchStatus", "getinfo", 1, params);
            JsonParser<BaseVo<WatchStatusVo>> jsonParser = new JsonParser<BaseVo<WatchStatusVo>>() {
            };
            BaseVo<WatchStatusVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            if (baseVo.getData() == null) {
                throw new IOException("Empty watch status data");
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Saves the playback position for the id. The reply is checked only for success.
     */
    public void setWatchStatus(String id, int position) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        params.add(new BasicKeyValuePair("position", String.valueOf(position)));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.WatchStatus", "setinfo", 1, params);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The id goes as a JSON string array, so "12" becomes ["12"]. The API is chosen by video type,
     * as in getVideoList, and the flag is sent as "true" or "false".
     */
    public void setIsWatched(String id, String videoType, boolean isWatched) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        Gson gson = new Gson();
        String[] ids = new String[]{id};
        params.add(new BasicKeyValuePair("id", gson.toJson(ids)));
        params.add(new BasicKeyValuePair("watched", String.valueOf(isWatched)));
        String setWatchApi = VideoStationAPI.getApiNameByVideoType(videoType);
        Response response = null;
        try {
            response = doWebApiQuery(setWatchApi, "set_watched", 2, params);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Uses SYNO.VideoStation2.Streaming when the server lists version 1 of it. Both paths take the
     * same arguments but build different requests.
     */
    public StreamInfoVo openStream(String id, String format, String profile, String trackId,
                                   boolean forceTranscode) throws IOException {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Streaming", 1)) {
            return openStreamApi2(id, format, profile, trackId, forceTranscode);
        } else {
            return openStreamApi1(id, format, profile, trackId, forceTranscode);
        }
    }

    /**
     * Uses Streaming version 3 when it is listed, and version 1 otherwise; force_open_vte is sent
     * only with 3. A null format asks for every format in the list, and a null profile or track is
     * left out. When the error carries a sub-code, that code is thrown instead of the main one.
     */
    private StreamInfoVo openStreamApi1(String id, String format, String profile, String trackId,
                                        boolean forceTranscode) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        int version;
        if (Utils.isSupportedWebAPI("SYNO.VideoStation.Streaming", 3)) {
            version = 3;
        } else {
            version = 1;
        }
        params.add(new BasicKeyValuePair("id", id));
        if (format != null) {
            params.add(new BasicKeyValuePair("accept_format", format));
        } else {
            params.add(new BasicKeyValuePair("accept_format", "raw, mp4, ts, hls, hls_remux, dash, webm"));
        }
        if (profile != null) {
            params.add(new BasicKeyValuePair("profile", profile));
        }
        if (trackId != null) {
            params.add(new BasicKeyValuePair("audio_id", trackId));
        }
        if (version == 3) {
            params.add(new BasicKeyValuePair("force_open_vte", String.valueOf(forceTranscode)));
        }
        // Asks for AC3 audio to be copied when the app's pass-through setting is on.
        if (Utils.isAc3PassThrough()) {
            params.add(new BasicKeyValuePair("audio_format", "ac3_copy"));
        }
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Streaming", "open", version, params);
            JsonParser<BaseSubErrorsVo<StreamInfoVo>> jsonParser = new JsonParser<BaseSubErrorsVo<StreamInfoVo>>() {
            };
            BaseSubErrorsVo<StreamInfoVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                if (baseVo.getError().getSubCode() != null) {
                    throw new WebApiException(baseVo.getError().getSubCode().getCode());
                } else {
                    throw new WebApiException(baseVo.getError().getCode());
                }
            }
            StreamInfoVo streamInfoVo = baseVo.getData();
            return streamInfoVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The stream options go under a field named after the format. hls gets the profile, track,
     * transcode flag and audio format; hls_remux gets only the track and audio format. Any other
     * format, null included, sends raw with an empty object. The file id and track id are parsed
     * as ints, so non-numeric values throw NumberFormatException.
     */
    private StreamInfoVo openStreamApi2(String id, String format, String profile, String trackId,
                                        boolean forceTranscode) throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        if ("hls".equals(format)) {
            HlsParam hlsParam = new HlsParam();
            hlsParam.setProfile(profile);
            if (trackId != null) {
                hlsParam.setAudioTrack(Integer.valueOf(trackId));
            }
            hlsParam.setForceOpenVte(forceTranscode);
            if (Utils.isAc3PassThrough()) {
                hlsParam.setAudioFormat("ac3_copy");
            }
            params.add(new BasicKeyValuePair(format, gson.toJson(hlsParam)));
        } else if ("hls_remux".equals(format)) {
            HlsRemuxParam hlsRemuxParam = new HlsRemuxParam();
            if (trackId != null) {
                hlsRemuxParam.setAudioTrack(Integer.valueOf(trackId));
            }
            if (Utils.isAc3PassThrough()) {
                hlsRemuxParam.setAudioFormat("ac3_copy");
            }
            params.add(new BasicKeyValuePair(format, gson.toJson(hlsRemuxParam)));
        } else {
            params.add(new BasicKeyValuePair("raw", "{}"));
        }
        FileParam fileParam = new FileParam(Integer.valueOf(id));
        String json = gson.toJson(fileParam);
        params.add(new BasicKeyValuePair("file", json));
        if (PinCodeManager.hasPinCode()) {
            // The PIN is wrapped in quotes so the server receives it as a JSON string.
            params.add(new BasicKeyValuePair("pin", "\"" + PinCodeManager.getPinCode() + "\""));
        }

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.Streaming", "open", 1, params);
            JsonParser<BaseApiV2Vo<StreamInfoVo>> jsonParser = new JsonParser<BaseApiV2Vo<StreamInfoVo>>() {
            };
            BaseApiV2Vo<StreamInfoVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            StreamInfoVo streamInfoVo = baseVo.getData();
            return streamInfoVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Uses the stream id and format from the StreamInfoVo that openStream returned, and always
     * goes through SYNO.VideoStation.Streaming version 1.
     */
    public void closeStream(StreamInfoVo streamInfoVo) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", streamInfoVo.getStreamId()));
        params.add(new BasicKeyValuePair("format", streamInfoVo.getFormat()));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Streaming", "close", 1, params);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The video goes as a one-element JSON list of CollectionVideo. The cached video list for this
     * collection is dropped only after a successful reply, so the next read reloads it from the
     * server.
     */
    public void collectionAddVideo(Collection collection, String video, String libraryType)
            throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", collection.getId()));
        List<CollectionVideo> collectionVideos = new ArrayList<>();
        collectionVideos.add(new CollectionVideo(video, libraryType));
        params.add(new BasicKeyValuePair("video_collections", new Gson().toJson(collectionVideos)));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Collection", "addvideo", 2, params);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            CacheManager.getInstance().removeCollectionVideoListCache(collection.getId());
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Mirrors collectionAddVideo with the deletevideo method, and clears the same cache entry only
     * on success.
     */
    public void collectionDeleteVideo(Collection collection, String video, String libraryType)
            throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", collection.getId()));
        List<CollectionVideo> collectionVideos = new ArrayList<>();
        collectionVideos.add(new CollectionVideo(video, libraryType));
        params.add(new BasicKeyValuePair("video_collections", new Gson().toJson(collectionVideos)));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Collection", "deletevideo", 2, params);
            JsonParser<BaseVo> jsonParser = new JsonParser<BaseVo>() {
            };
            BaseVo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            CacheManager.getInstance().removeCollectionVideoListCache(collection.getId());
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Uses version 3 of the subtitle search for one video id and returns the parsed result.
     */
    public SubtitleSearchResultVo searchSubtitle(String id) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Subtitle", "search", 3, params);
            JsonParser<BaseVo<SubtitleSearchResultVo>> jsonParser = new JsonParser<BaseVo<SubtitleSearchResultVo>>() {
            };
            BaseVo<SubtitleSearchResultVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Asks the server to download the subtitle that pluginId and downloadId name for the video id,
     * through version 3.
     */
    public SubtitleV2Vo downloadSubtitle(String id, String pluginId, String downloadId)
            throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));
        params.add(new BasicKeyValuePair("plugin_id", pluginId));
        params.add(new BasicKeyValuePair("download_id", downloadId));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation.Subtitle", "download", 3, params);
            JsonParser<BaseVo<SubtitleV2Vo>> jsonParser = new JsonParser<BaseVo<SubtitleV2Vo>>() {
            };
            BaseVo<SubtitleV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Reads the track details for the file id from SYNO.VideoStation2.File, which uses the V2
     * reply wrapper.
     */
    public TrackInfoVo getTrackInfo(String id) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", id));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.File", "get_track_info", 1, params);
            JsonParser<BaseApiV2Vo<TrackInfoVo>> jsonParser = new JsonParser<BaseApiV2Vo<TrackInfoVo>>() {
            };
            BaseApiV2Vo<TrackInfoVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Fetches a subtitle file with a plain GET through the shared client, so the session cookies
     * go along, and parses it with SrtParser. The byte stream and the response body are both
     * closed in finally, also when the status check throws.
     */
    public Subtitle downloadSubtitle(String downloadUrl) throws IOException {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .get()
                .build();

        Response response = null;
        InputStream charStream = null;
        try {
            response = getHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Http response error, code:" + response.code());
            }
            charStream = response.body().byteStream();
            return SrtParser.parse(charStream);
        } finally {
            closeSilently(charStream);
            closeSilently(response);
        }
    }

    /**
     * A groupType of group_channel lists channels; any other value lists programs. The groups are
     * built with the tv_record type.
     */
    public GroupItems getRecordingGroups(String groupType, int start, int limit) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        //For preview video drawable
        params.add(new BasicKeyValuePair("preview_video", String.valueOf(4)));

        // Only the exact string group_channel selects list_channel.
        String api = "group_channel".equals(groupType) ? "list_channel" : "list_program";

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.TVRecording", api, 1, params);
            JsonParser<BaseVo<GroupListVo>> jsonParser = new JsonParser<BaseVo<GroupListVo>>() {
            };
            BaseVo<GroupListVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            GroupListVo groupListVo = baseVo.getData();
            GroupItems groupItems = GroupItems.createFromGroupListVo(groupListVo,
                    groupType, "tv_record");
            return groupItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The group value becomes a one-element JSON array under channel_name for channel groups and
     * under title otherwise, so "News" is sent as ["News"]. The items are built as tv_record.
     */
    public VideoItems getRecordingGroupVideos(Library library, String groupType, String groupValue,
                                              int start, int limit) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("library_id", library.getId()));
        String[] filterGroupValue = new String[]{groupValue};

        String filterKey = "group_channel".equals(groupType)
                ? "channel_name" : "title";
        params.add(new BasicKeyValuePair(filterKey, new Gson().toJson(filterGroupValue)));
        params.add(new BasicKeyValuePair("offset", String.valueOf(start)));
        params.add(new BasicKeyValuePair("limit", String.valueOf(limit)));
        params.add(new BasicKeyValuePair("sort_by", "title"));
        params.add(new BasicKeyValuePair("sort_direction", "asc"));
        String[] additional = new String[]{"watched_ratio"};
        params.add(new BasicKeyValuePair("additional", new Gson().toJson(additional)));
        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.TVRecording", "list", 1, params);
            JsonParser<BaseApiV2Vo<VideoListV2Vo>> jsonParser = new JsonParser<BaseApiV2Vo<VideoListV2Vo>>() {
            };
            BaseApiV2Vo<VideoListV2Vo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            VideoListV2Vo v2Vo = baseVo.getData();
            VideoItems videoItems = VideoItems.createFromVideoListV2Vo(v2Vo, "tv_record");
            return videoItems;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Reads the saved playback settings for the file through version 2 of SYNO.VideoStation2.File.
     */
    public PlaybackSettingVo getPlaybackSetting(String fileId) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", fileId));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.File", "get_playback_setting", 2, params);
            JsonParser<BaseApiV2Vo<PlaybackSettingVo>> jsonParser = new JsonParser<BaseApiV2Vo<PlaybackSettingVo>>() {
            };
            BaseApiV2Vo<PlaybackSettingVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            PlaybackSettingVo playbackSettingVo = baseVo.getData();
            return playbackSettingVo;
        } finally {
            closeSilently(response);
        }
    }

    /**
     * audio_track is sent only when non-empty, so an empty or null track leaves the server's value
     * unchanged.
     */
    public void savePlaybackSetting(String fileId, String audioTrack, String subtitleId) throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("id", fileId));
        if (!TextUtils.isEmpty(audioTrack)) {
            params.add(new BasicKeyValuePair("audio_track", audioTrack));
        }
        //If subtitle is disabled, set subtitle_id equal to "" to disable subtitle
        if (!TextUtils.isEmpty(subtitleId)) {
            // The id is JSON-encoded, so abc is sent as "abc" with the quotes included.
            params.add(new BasicKeyValuePair("subtitle_id", gson.toJson(subtitleId)));
        } else {
            params.add(new BasicKeyValuePair("subtitle_id", gson.toJson("")));
        }

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.File", "set_playback_setting", 2, params);
            JsonParser<BaseApiV2Vo> jsonParser = new JsonParser<BaseApiV2Vo>() {
            };
            BaseApiV2Vo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * subtitle_id is JSON-quoted, as in savePlaybackSetting, while file_id is sent raw.
     */
    public SubtitleOffsetVo getSubtitleOffset(String subtitleId, String fileId) throws IOException {
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("subtitle_id", gson.toJson(subtitleId)));
        params.add(new BasicKeyValuePair("file_id", fileId));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.Subtitle", "get_offset", 2, params);
            JsonParser<BaseApiV2Vo<SubtitleOffsetVo>> jsonParser = new JsonParser<BaseApiV2Vo<SubtitleOffsetVo>>() {
            };
            BaseApiV2Vo<SubtitleOffsetVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * The offset is sent as a decimal long, along with the JSON-quoted subtitle id and the raw
     * file id.
     */
    public void setSubtitleOffset(String subtitleId, String fileId, long offset) throws IOException {
        Log.i("offset", "offset = " + offset);
        Gson gson = new Gson();
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("subtitle_id", gson.toJson(subtitleId)));
        params.add(new BasicKeyValuePair("file_id", fileId));
        params.add(new BasicKeyValuePair("offset", String.valueOf(offset)));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.Subtitle", "set_offset", 2, params);
            JsonParser<BaseApiV2Vo> jsonParser = new JsonParser<BaseApiV2Vo>() {
            };
            BaseApiV2Vo baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Asks for the timeline of one home-video library through version 2 and returns the data
     * unchanged.
     */
    public TimelineVo getHomeVideoTimeline(String libraryId) throws IOException {
        List<BasicKeyValuePair> params = new ArrayList<>();
        params.add(new BasicKeyValuePair("library_id", libraryId));

        Response response = null;
        try {
            response = doWebApiQuery("SYNO.VideoStation2.HomeVideo", "time_line", 2, params);
            JsonParser<BaseApiV2Vo<TimelineVo>> jsonParser = new JsonParser<BaseApiV2Vo<TimelineVo>>() {
            };
            BaseApiV2Vo<TimelineVo> baseVo = jsonParser.parse(response.body().charStream());
            if (!baseVo.getSuccess()) {
                throw new WebApiException(baseVo.getError().getCode());
            }
            return baseVo.getData();
        } finally {
            closeSilently(response);
        }
    }

    /**
     * Builds a poster URL that carries the session id in _sid. It uses Poster version 2 when the
     * server lists it and version 1 otherwise, built on the stored base URL. It returns null when
     * the API lookup throws. With no id cookie, _sid is left empty.
     */
    public String getPosterUri(String id, String type) {
        String poster = null;
        try {
            // A maximum of 3 still gives version 2, and a maximum of 1 or a failed lookup gives
            // version 1.
            int apiVersion = getMaxApiVersion("SYNO.VideoStation.Poster") >= 2 ? 2 : 1;
            API api = getApi("SYNO.VideoStation.Poster", apiVersion);
            URL connectedUrl = getURL();
            String path = api.getPath();
            String dbId = id;
            poster = String.format(Locale.US,
                    "%s/webapi/%s?api=%s&version=%d&method=getimage&_sid=%s&id=%s&type=%s",
                    connectedUrl.toString(), path, "SYNO.VideoStation.Poster", apiVersion, getSessionId(), dbId, type);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return poster;
    }

    /**
     * The version is fixed at 1, and the session id is written inside double quotes in _sid.
     * Returns null when SYNO.VideoStation.Backdrop is not found in the table.
     */
    public String getBackDropUrl(String mapperId) {
        try {
            API api = getApi("SYNO.VideoStation.Backdrop");
            URL url = getURL();

            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=get&_sid=\"%s\""
                            + "&mapper_id=%s", url.toString(), api.getPath(), "SYNO.VideoStation.Backdrop",
                    getSessionId(), mapperId);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Built on getRealURL, with version 1 and method stream fixed. Returns null when the API
     * lookup throws.
     */
    public String getStreamUrl(String id, String format) {
        try {
            API api = getApi("SYNO.VideoStation.Streaming");
            URL url = getRealURL();

            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=1&method=stream&id=%s&format=%s&_sid=%s",
                    url.toString(), api.getPath(), "SYNO.VideoStation.Streaming", id, format,
                    getSessionId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uri.encode percent-encodes the subtitle id, so characters such as '/' or spaces cannot break
     * the query string. preview is written as "true" or "false", and the version is fixed at 2.
     */
    public String getSubtitleUrlV2(String videoId, String subtitleId, boolean preview) {

        try {
            API api = getApi("SYNO.VideoStation.Subtitle");
            String encodedId = Uri.encode(subtitleId);
            URL url = getRealURL();

            return String.format(Locale.US,
                    "%s/webapi/%s?api=%s&version=2&method=get&_sid=%s&id=%s&preview=%s&subtitle_id=%s",
                    url.toString(), api.getPath(), "SYNO.VideoStation.Subtitle",
                    getSessionId(), videoId,
                    String.valueOf(preview), encodedId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Version 4 discover call on the subtitle API, built like getSubtitleUrlV2 but with only the
     * video id. Returns null when the API lookup throws.
     */
    public String getAutoDLSubtitleUrl(String videoId) {
        try {
            API api = getApi("SYNO.VideoStation.Subtitle");
            URL url = getRealURL();
            return String.format(Locale.US, "%s/webapi/%s?api=%s&version=4&method=discover" +
                            "&_sid=%s&id=%s",
                    url.toString(), api.getPath(), "SYNO.VideoStation.Subtitle",
                    getSessionId(), videoId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
