/*
 * Keeps java.net cookies in a SharedPreferences file, one entry per cookie, keyed by lower-cased
 * domain, path and lower-cased name, so a later cookie with the same key overwrites the earlier
 * one. add converts max-age into an absolute expiry time before storing the JSON. Every read goes
 * through readAll, which decodes each entry, rebuilds the HttpCookie with its remaining max-age,
 * and deletes expired or unreadable entries as it goes. Subclasses change only encode and decode,
 * so the key layout and JSON fields are shared by all stores.
 */
package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A {@link CookieStore} kept in shared preferences, so cookies (session cookies included) outlive
 * the process. Every instance on the same preferences file sees the same cookies.
 *
 * Each cookie is one entry; its value is the cookie as JSON, passed through {@link #encode} on the
 * way in and {@link #decode} on the way out.
 */
public class PersistentCookieStore implements CookieStore {
    /** Preferences file of the plain store. */
    private static final String PREF_NAME = "cookieStore";

    /**
     * Static, so every instance and subclass, whatever its file, serializes on it; it guards the
     * read-then-edit sequences in readAll, remove and removeAll.
     */
    private static final Object LOCK = new Object();

    /**
     * Stored JSON field names; renaming the name or expiry field makes existing entries fail to
     * parse, and readAll then deletes them.
     */
    private static final String F_URI_HOST = "uriHost";
    private static final String F_NAME = "name";
    private static final String F_VALUE = "value";
    private static final String F_DOMAIN = "domain";
    private static final String F_PATH = "path";
    private static final String F_EXPIRY = "expiry";
    private static final String F_SECURE = "secure";
    private static final String F_HTTP_ONLY = "httpOnly";
    private static final String F_VERSION = "version";

    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context context) {
        this(context, PREF_NAME);
    }

    protected PersistentCookieStore(Context context, String prefName) {
        mPrefs = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /** How a stored value is written; the plain store keeps the JSON as it is. */
    protected String encode(String json) {
        return json;
    }

    /** The JSON of a stored value, or null when it cannot be read. */
    protected String decode(String stored) {
        return stored;
    }

    /**
     * Adds or replaces (same name, domain and path) the cookie. A cookie with max-age 0 only
     * removes the stored one.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        // Lower-cased with Locale.US so keys and host comparisons do not depend on the device's
        // default locale.
        String uriHost = uri == null || uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.US);
        // With neither a cookie domain nor a URI host no key can be formed, so the cookie is
        // dropped without error.
        if (cookie.getDomain() == null && uriHost == null) {
            return;
        }
        // Example: no domain, host "nas.example.com", path "/", name "SID" gives key
        // "nas.example.com|/|sid".
        String key = keyOf(cookie, uriHost);
        synchronized (LOCK) {
            // Max-age 0 is a deletion request; a cookie built without max-age has -1 and is stored
            // as a session cookie.
            if (cookie.getMaxAge() == 0) {
                mPrefs.edit().remove(key).apply();
                return;
            }
            try {
                // apply updates the in-memory preferences at once, so the next readAll already
                // sees the new value while the disk write finishes later.
                mPrefs.edit().putString(key, encode(toJson(cookie, uriHost).toString())).apply();
            } catch (JSONException e) {
                // not storable
            }
        }
    }

    /**
     * The cookies, not expired, that were received from the URI's host or whose domain matches
     * it.
     */
    @Override
    public List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        // A URI without a host yields an empty string, which matches no stored host and fails
        // domainMatches, so the result is empty.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        List<HttpCookie> result = new ArrayList<>();
        for (Stored stored : readAll()) {
            // Matches only on host or domain; path and secure flag are not checked here.
            if (host.equals(stored.uriHost) || domainMatches(stored.cookie.getDomain(), host)) {
                result.add(stored.cookie);
            }
        }
        // The cookies are rebuilt from storage on every call, so changing them does not change
        // what is stored.
        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Stored stored : readAll()) {
            result.add(stored.cookie);
        }
        return result;
    }

    @Override
    public List<URI> getURIs() {
        // The set drops repeated hosts and keeps the order in which they were first read.
        Set<URI> uris = new LinkedHashSet<>();
        for (Stored stored : readAll()) {
            if (stored.uriHost != null) {
                try {
                    uris.add(new URI("http", stored.uriHost, null, null));
                } catch (URISyntaxException e) {
                    // skipped
                }
            }
        }
        return new ArrayList<>(uris);
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        boolean removed = false;
        synchronized (LOCK) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Stored stored : readAll()) {
                // HttpCookie.equals compares name (ignoring case), domain and path, so every entry
                // matching those is removed in one apply.
                if (stored.cookie.equals(cookie)) {
                    editor.remove(stored.key);
                    removed = true;
                }
            }
            editor.apply();
        }
        return removed;
    }

    @Override
    public boolean removeAll() {
        synchronized (LOCK) {
            // Counts any entry, expired ones not yet purged included.
            boolean hadCookies = !mPrefs.getAll().isEmpty();
            mPrefs.edit().clear().apply();
            return hadCookies;
        }
    }

    /**
     * Carries the preference key so remove can delete exactly this entry, and the host the cookie
     * arrived from for get and getURIs.
     */
    private static final class Stored {
        final String key;
        final String uriHost;
        final HttpCookie cookie;

        Stored(String key, String uriHost, HttpCookie cookie) {
            this.key = key;
            this.uriHost = uriHost;
            this.cookie = cookie;
        }
    }

    /**
     * Reads every stored cookie; expired and unreadable entries are dropped from storage.
     */
    private List<Stored> readAll() {
        List<Stored> result = new ArrayList<>();
        synchronized (LOCK) {
            // Created only when something must be deleted, so a read with nothing stale writes
            // nothing.
            SharedPreferences.Editor editor = null;
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                Stored stored = null;
                if (entry.getValue() instanceof String) {
                    // Non-string values and values decode cannot read (null) are both treated as
                    // unreadable and removed.
                    String json = decode((String) entry.getValue());
                    if (json != null) {
                        stored = fromJson(entry.getKey(), json, now);
                    }
                }
                if (stored == null) {
                    if (editor == null) {
                        editor = mPrefs.edit();
                    }
                    editor.remove(entry.getKey());
                } else {
                    result.add(stored);
                }
            }
            if (editor != null) {
                editor.apply();
            }
        }
        return result;
    }

    private static String keyOf(HttpCookie cookie, String uriHost) {
        // add has already returned when both are null, so domain is never null here.
        String domain = cookie.getDomain() != null ? cookie.getDomain() : uriHost;
        return domain.toLowerCase(Locale.US) + "|" + cookie.getPath() + "|" + cookie.getName().toLowerCase(Locale.US);
    }

    private static JSONObject toJson(HttpCookie cookie, String uriHost) throws JSONException {
        long maxAge = cookie.getMaxAge();
        JSONObject json = new JSONObject();
        json.put(F_URI_HOST, uriHost);
        json.put(F_NAME, cookie.getName());
        json.put(F_VALUE, cookie.getValue());
        json.put(F_DOMAIN, cookie.getDomain());
        json.put(F_PATH, cookie.getPath());
        // Absolute expiry in milliseconds, -1 for a session cookie; example: max-age 3600 at time
        // t is stored as t + 3,600,000.
        json.put(F_EXPIRY, maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000);
        json.put(F_SECURE, cookie.getSecure());
        json.put(F_HTTP_ONLY, cookie.isHttpOnly());
        json.put(F_VERSION, cookie.getVersion());
        return json;
    }

    /** Null when the JSON is not a cookie or the cookie has expired. */
    private static Stored fromJson(String key, String text, long now) {
        try {
            JSONObject json = new JSONObject(text);
            long expiry = json.getLong(F_EXPIRY);
            // An expiry of -1 never lapses; an expiry equal to now already counts as expired.
            if (expiry >= 0 && expiry <= now) {
                return null;
            }
            HttpCookie cookie = new HttpCookie(json.getString(F_NAME), json.optString(F_VALUE, ""));
            if (json.has(F_DOMAIN)) {
                cookie.setDomain(json.getString(F_DOMAIN));
            }
            if (json.has(F_PATH)) {
                cookie.setPath(json.getString(F_PATH));
            }
            // Remaining lifetime in whole seconds, rounded down: 1,500 ms left gives max-age 1.
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
            cookie.setSecure(json.optBoolean(F_SECURE));
            cookie.setHttpOnly(json.optBoolean(F_HTTP_ONLY));
            cookie.setVersion(json.optInt(F_VERSION));
            String uriHost = json.has(F_URI_HOST) ? json.getString(F_URI_HOST) : null;
            return new Stored(key, uriHost, cookie);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Domain "example.com" or ".example.com" matches "example.com" and its sub-domains.
     */
    private static boolean domainMatches(String domain, String host) {
        // A cookie without a domain, or a URI without a host, never matches by domain.
        if (domain == null || host.isEmpty()) {
            return false;
        }
        String d = domain.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        // Example: domain ".example.com" matches host "nas.example.com", which ends with
        // ".example.com", but not "badexample.com".
        return host.equals(d) || host.endsWith("." + d);
    }
}
