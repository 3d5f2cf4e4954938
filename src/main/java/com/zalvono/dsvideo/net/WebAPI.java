/*
 * Keeps the process-wide web API connection state in one lazily created singleton. That state is
 * an HTTP client with timeouts, certificate settings and a persistent cookie store, plus the login
 * URL and HTTPS flag saved in SharedPreferences, a table of known APIs, and a session id read from
 * cookies. getConnectURL joins the login URL's protocol, host and port with /webapi/ and the path
 * of a known-API entry. reset drops the in-memory state, but the saved login stays in preferences
 * and getURL reloads it.
 */
package com.zalvono.dsvideo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.CipherPersistentCookieStore;
import com.zalvono.sylib.syhttp3.cookieStore.CookieMigrator;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WebAPI {

    private static final String TAG = WebAPI.class.getSimpleName();

    public static final String METHOD = "method";
    public static final String VERSION = "version";
    public static final String API = "api";

    /**
     * CookieMigrator tracks the cookie preference version under this key; cookieMigrate records
     * version 1 once the migration has run.
     */
    private static final String KEY_MIGRATE_COOKIE = "common_cookie";
    private static final String PREF_LOGIN_URL = "pref_login_url";
    private static final String LOGIN_URL = "login_url";
    private static final String LOGIN_IS_HTTPS = "login_is_https";
    private static final int COOKIE_PREF_VERSION = 1;

    public static final String BASE_URL = "webapi";
    public static final String QUERY_PATH = "query.cgi";
    public static final String API_AUTH = "SYNO.API.Auth";
    public static final String API_ENCRYPTION = "SYNO.API.Encryption";
    public static final String API_QUERY = "SYNO.API.Info";
    public static final String SYNO_CORE_DESKTOP_TIMEOUT = "SYNO.Core.Desktop.Timeout";
    private static final int TIME_OUT_SECONDS = 60;

    private SyHttpClient mClient;

    private final Context mContext = App.getContext();

    private static WebAPI sInstance;
    /**
     * Maps an API name to an entry with its version range and path. It starts with only the info
     * query entry and is replaced wholesale by setKnownAPIs.
     */
    private HashMap<String, API> mKnownAPIs;

    private URL mURL;
    private String mSessionId;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static WebAPI getInstance() {
        if (sInstance == null) {
            synchronized (WebAPI.class) {
                if (sInstance == null) {
                    sInstance = new WebAPI();
                }
            }
        }
        return sInstance;
    }

    private WebAPI() {
        resetKnownAPIs();
    }

    /**
     * Uses the same class lock as resetHttpClient, so a reset cannot slip between the inner check
     * and the assignment.
     */
    public SyHttpClient getHttpClient() {
        if (mClient == null) {
            synchronized (WebAPI.class) {
                    if (mClient == null) {
                        mClient = createStandardHttpClient();
                    }
            }
        }
        return mClient;
    }

    public void resetHttpClient() {
        synchronized (WebAPI.class) {
            mClient = null;
        }
    }

    /**
     * CookieManager with ACCEPT_ALL keeps every cookie any server sets, including the id cookie
     * that getSessionId later looks up.
     */
    private SyHttpClient createStandardHttpClient() {
        CipherPersistentCookieStore store = getCookieStore();

        SyHttpClient client = new SyHttpClient();
        client.setConnectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        client.setVerifyCertificate(Utils.needVerifyCertificate(mContext));
        client.setCookieHandler(new CookieManager(store, CookiePolicy.ACCEPT_ALL));
        client.setVerifyCertificateFingerprint(Utils.isVerifyCertFingerprint());
        return client;
    }

    /**
     * Runs once per cookie preference version. It returns early when the migrator reports nothing
     * to do. Version 0 copies cookies from the old preference store into the new one and then
     * records version 1. Version 1 or any other value does nothing.
     */
    public static void cookieMigrate(Context context) {
        if (!CookieMigrator.isNeedMigrate(context, KEY_MIGRATE_COOKIE, COOKIE_PREF_VERSION)) {
            return;
        }

        int version = CookieMigrator.getCookiePrefVersion(context, KEY_MIGRATE_COOKIE, 0);
        switch (version) {
            case 0:
                // process migrate
                CookieMigrator.migrateToCipherPrefs(context, "cookieStore", "synoCookieStore", true);
                // update pref version
                CookieMigrator.updateCookieVersion(context, KEY_MIGRATE_COOKIE, COOKIE_PREF_VERSION);
                break;
            case 1:
             default :
                break;
        }
    }

    public void reset() {
        resetHttpClient();
        resetKnownAPIs();
        mURL = null;
        mSessionId = null;
    }

    public void clearCookies() {
        CipherPersistentCookieStore store = getCookieStore();
        store.removeAll();
        mSessionId = null;
    }

    /**
     * The URL must not be null, since its toString is saved. apply writes the preferences
     * asynchronously, while mURL is updated at once.
     */
    public void setURL(URL url, boolean isHttps) {
        mURL = url;
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_LOGIN_URL, 0x0);
        sharedPref.edit()
                .putString(LOGIN_URL, mURL.toString())
                .putBoolean(LOGIN_IS_HTTPS, isHttps)
                .apply();
    }

    /**
     * When nothing was saved, the default empty string makes the URL constructor throw
     * MalformedURLException, which is caught, so this returns null. getConnectURL and getSessionId
     * check for that null.
     */
    public URL getURL() {
        if (mURL == null) {
            SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_LOGIN_URL, 0x0);
            String loginUrl = sharedPref.getString(LOGIN_URL, "");
            try {
                mURL = new URL(loginUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return mURL;
    }

    public boolean isHttps() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_LOGIN_URL, 0x0);
        return sharedPref.getBoolean(LOGIN_IS_HTTPS, false);
    }

    public URL getRealURL() {
        return RelayUtil.getRealURL(getURL(), isHttps());
    }

    public int getApiMaxVersion(String api) throws UnsupportApiException, IOException {
        API service = getKnownAPI(api);
        return service.getMaxVersion();
    }

    public URL getConnectURL(API apiService) throws IllegalArgumentException, MalformedURLException {
        final URL url = getURL();
        if (url == null) {
            throw new IllegalArgumentException("loginUrl == null");
        } else {
            final String protocol = url.getProtocol();
            final String host = url.getHost();
            final int port = url.getPort();
            final String targetUrl = "/" + BASE_URL + "/" + apiService.getPath();
            return new URL(protocol, host, port, targetUrl);
        }
    }

    /**
     * Connect URL of the given API, rewritten to its external address by the relay.
     */
    public URL getExternalConnectURL(API apiService) throws MalformedURLException {
        URL url = getConnectURL(apiService);
        String result = RelayUtil.getExternalUrl(url.toString(), isHttps());
        return new URL(result);
    }

    /**
     * Stores the given map itself. The info query entry remains only if that map contains it, and
     * any name missing from the map later throws UnsupportApiException.
     */
    public void setKnownAPIs(HashMap<String, API> knownAPIs) {
    	mKnownAPIs = knownAPIs;
    }

    /**
     * Seeds the SYNO.API.Info entry with query.cgi so that the list of APIs can be queried before
     * any other API is known.
     */
    public void resetKnownAPIs() {
        mKnownAPIs = new HashMap<String, API>();
        mKnownAPIs.put(WebAPI.API_QUERY, new API(1, 1, "query.cgi"));
    }

    public CipherPersistentCookieStore getCookieStore() {
        return new CipherPersistentCookieStore(mContext);
    }

    /**
     * Returns the cached id when it is non-empty. Otherwise it looks for a cookie named id,
     * ignoring case, among those stored for the real URL, and caches the first match. With no
     * login URL, no matching cookie, or a URL that URI.create rejects, it returns an empty string
     * without caching, so the next call searches again.
     */
    public String getSessionId() {
        if (!TextUtils.isEmpty(mSessionId)) {
            return mSessionId;
        }

        if (getURL() == null) {
            return "";
        }

        CipherPersistentCookieStore store = getCookieStore();
        List<HttpCookie> cookies = null;
        try {
            cookies = store.get(URI.create(getRealURL().toString()));
            for ( HttpCookie cookie : cookies ) {
                if ( cookie.getName().equalsIgnoreCase("id") ) {
                    mSessionId = cookie.getValue();
                    return  mSessionId;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getSessionId", e);
        }
        return "";
    }

    public API getKnownAPI(String apiName) throws UnsupportApiException, IOException {
    	API api= mKnownAPIs.get(apiName);

    	if(api == null) throw new UnsupportApiException(apiName);

        return mKnownAPIs.get(apiName);
    }

    /**
     * Whether support trust device or not.
     *
     * @return true, if support trust device
     */
    public boolean canSupportTrustDevice() {
        // True only when the auth API is known and its highest version is at least 6; an
        // IOException from the lookup leaves the result false.
        boolean ret = false;
        try {
            if (this.getKnownAPI(API_AUTH).getMaxVersion() >= 6) {
                ret = true;
            }
        } catch (IOException e) {
            // Do nothing here
        }
        return ret;
    }

}
