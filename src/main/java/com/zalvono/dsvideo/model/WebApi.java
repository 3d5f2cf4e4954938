/*
 * Keeps a table of known web API entries, each mapping a name to an API with a maximum version,
 * minimum version and path, and the login URL, and builds request URLs from them. saveToFile and
 * readFromFile persist both as JSON and text in one preferences file. setURL also stores the login
 * URL in a second preferences file, which getURL reloads lazily. getConnectURL joins the login
 * URL's protocol, host and port with "/webapi/" and the API path, after getApi checks that the
 * requested version is in range.
 */
package com.zalvono.dsvideo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.exception.ApiNotFoundException;
import com.zalvono.dsvideo.exception.ApiVersionNotSupportException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebApi {

    private static final String PREF_LOGIN_URL = "pref_login_url";
    private static final String LOGIN_URL = "login_url";

    private static final String BASE_URL = "webapi";

    private static final String PREF_NAME = "webapi_pref";
    private static final String WEBAPI_DATA = "webapi_data";
    private static final String URL_DATA = "url_data";

    private Context mContext = App.getContext();

    private Map<String, API> mKnownAPIs = new HashMap<>();

    private URL mURL;

    /**
     * Needs mURL set before calling, since the URL is written with toExternalForm.
     */
    public void saveToFile() {
        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        setting.edit()
                .putString(WEBAPI_DATA, new Gson().toJson(mKnownAPIs))
                .putString(URL_DATA, mURL.toExternalForm())
                .apply();
    }

    /**
     * Replaces the whole table only when stored JSON exists, otherwise keeps the current one; an
     * unparsable URL leaves mURL unchanged.
     */
    public void readFromFile() {
        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = setting.getString(WEBAPI_DATA, null);
        if (!TextUtils.isEmpty(json)) {
            // Gson needs the full generic type here to build API values rather than plain maps.
            Type type = new TypeToken<Map<String, API>>() {
            }.getType();
            mKnownAPIs = new Gson().fromJson(json, type);
        }
        String url = setting.getString(URL_DATA, null);
        if (!TextUtils.isEmpty(url)) {
            try {
                mURL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears only the webapi_pref file; the login URL that setURL wrote stays in its own file, so
     * a later getURL can load it again.
     */
    public void clear() {
        mKnownAPIs = new HashMap<>();
        mURL = null;
        SharedPreferences setting = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        setting.edit().clear().apply();
    }

    public void setURL(URL url) {
        mURL = url;
        mContext.getSharedPreferences(PREF_LOGIN_URL, Context.MODE_PRIVATE)
                .edit().putString(LOGIN_URL, url.toString())
                .apply();
    }

    /**
     * When nothing is stored or the text is not a valid URL, parsing fails, null is returned, and
     * the next call tries again.
     */
    public URL getURL() {
        if (mURL == null) {
            String url = mContext.getSharedPreferences(PREF_LOGIN_URL, Context.MODE_PRIVATE)
                    .getString(LOGIN_URL, "");
            try {
                mURL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return mURL;
    }

    /**
     * Returns null without a login URL, otherwise whatever RelayUtil derives from it.
     */
    public URL getRealURL() {
        URL loginURL = getURL();
        if (loginURL == null) {
            return null;
        }
        return RelayUtil.getRealURL(loginURL);
    }

    /**
     * A name already present is overwritten; note that maxVersion comes before minVersion.
     */
    public void addApi(String name, int maxVersion, int minVersion, String path) {
        mKnownAPIs.put(name, new API(maxVersion, minVersion, path));
    }

    @SuppressWarnings("unused")
    public void addAll(Map<String, API> map) {
        mKnownAPIs.putAll(map);
    }

    public URL getConnectURL(String apiName, int version) throws IOException {
        URL loginUrl = mURL;
        if (loginUrl == null) {
            throw new IllegalArgumentException("loginUrl == null");
        }
        String protochol = loginUrl.getProtocol();
        String host = loginUrl.getHost();
        int port = loginUrl.getPort();
        String apiPath = getApiPath(apiName, version);
        return new URL(protochol, host, port, "/" + BASE_URL + "/" + apiPath);
    }

    private String getApiPath(String apiname, int version) throws IOException {
        API api = getApi(apiname, version);
        return api.getPath();
    }

    public int getMaxVersion(String apiName) throws ApiNotFoundException {
        API api = getApi(apiName);
        return api.getMaxVersion();
    }

    /**
     * Both bounds are inclusive: with min 1 and max 3, version 3 passes and version 4 throws.
     */
    public API getApi(String apiName, int version) throws ApiNotFoundException, ApiVersionNotSupportException {
        API api = getApi(apiName);
        if (version > api.getMaxVersion() || version < api.getMinVersion()) {
            throw new ApiVersionNotSupportException(apiName, version);
        }
        return api;
    }

    public API getApi(String apiName) throws ApiNotFoundException {
        API api = mKnownAPIs.get(apiName);
        if (api == null) {
            throw new ApiNotFoundException(apiName);
        }
        return api;
    }
}
