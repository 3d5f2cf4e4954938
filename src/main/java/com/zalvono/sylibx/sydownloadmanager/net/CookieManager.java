package com.zalvono.sylibx.sydownloadmanager.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 用於管理 cookie（支援 online 及 cache 兩種方式），初始化 CookieManager 後，可透過 {@link CookieManager}
 * 來設置 cookie 或 存放 response 的 header `Set-Cookie` 字串，達到重複利用 cookie 的效果。
 * Sample 如下：
 * fun getCookieManager(context:Context):CookieManager {
 *      return CookieManager.getInstance(context)
 * }
 * fun setCookies(urlConnection: URLConnection, cookie: String) {
 *      getCookieManager(context).setCookies(urlConnection)
 *      getCookieManager(context).setCookieString(urlConnection.url.host, cookie)
 * }
 *
 */
@SuppressWarnings("unused")
public class CookieManager {
    private static final String TAG = CookieManager.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static CookieManager instance = null;

    /** Set-Cookie response header */
    private static final String SET_COOKIE = "Set-Cookie";

    /** Cookie request header */
    private static final String COOKIE = "Cookie";

    /** Set-Cookie separator */
    private static final String SET_COOKIE_SEPARATOR = "; ";

    private static final char NAME_VALUE_SEPARATOR = '=';
    private static final String COOKIE_VALUE_DELIMITER = ";";
    private static final String PATH = "path";
    private static final char DOT = '.';

    public class Store extends HashMap<String, DomainStore> {
        private static final long serialVersionUID = 1L;
    }

    public class DomainStore extends HashMap<String, Cookie> {
        private static final long serialVersionUID = 1L;
    }

    public class Cookie extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            Set<String> names = keySet();
            @SuppressWarnings("rawtypes") Iterator iter = names.iterator();
            StringBuffer sb = new StringBuffer();

            while (iter.hasNext()) {
                String name = (String) iter.next();
                String value = get(name);
                sb.append(name);
                sb.append(NAME_VALUE_SEPARATOR);
                sb.append(value);
                sb.append(COOKIE_VALUE_DELIMITER);
            }
            return sb.toString();
        }
    }

    private final Context mContext;
    private final Store store;
    //store cookies is in memory

	public static CookieManager getInstance(@NonNull Context context) {
		if (instance == null) {
			synchronized (CookieManager.class) {
				if (instance == null) {
					instance = new CookieManager(context);
				}
			}
		}
		return instance;
	}

    private CookieManager(Context context) {
        mContext = context.getApplicationContext();
        store = new Store();
        migrateCookieStorage();
        resetCookieStore();
    }

    private void migrateCookieStorage() {
        //pair.first is domain, pair.second is cookie
        final Pair<String, String> cookiePair = loadCookiePairFromStorage();
        if (cookiePair != null) {
            if (KeyStoreHelper.get(mContext).decryptAsString(cookiePair.second) == null) {
                //need to encrypt the stored cookie
                final String encryptedCookie = KeyStoreHelper
                        .get(mContext).encryptAndEncode(cookiePair.second);
                saveCookiePairToStorage(new Pair<>(cookiePair.first, encryptedCookie));
            }
        }
    }

    public void resetCookieStore() {
        if (store != null) {
            store.clear();
        }
    }

    /**
     * Retrieves and stores cookies returned by the host on the other side
     *
     * @param connection
     *            : connection with a host that has returned cookies or not
     * @throws IOException
     */
    public void storeCookies(
            URLConnection connection) throws IOException
    {
        String domain = connection.getURL().getHost();
        /*
         * We save all cookies and will send them depending on the path of
         * the requested page.
         */
        domain = getDomainFromHost(domain);

        Map<String, Cookie> domainStore;
        if (store.containsKey(domain)) {
            domainStore = store.get(domain);
        } else {
            domainStore = new DomainStore();
            store.put(domain, (DomainStore) domainStore);
        }

        String headerName = null;
        for (int i=1; (headerName = connection.getHeaderFieldKey(i))!=null; i++) {
            if (headerName.equalsIgnoreCase(SET_COOKIE)) {
                Cookie cookie = new Cookie();
                StringTokenizer st = new StringTokenizer(connection.getHeaderField(i), COOKIE_VALUE_DELIMITER);

                // the specification dictates that the first name/value
                // pair
                // in the string is the cookie name and value, so let's
                // handle
                // them as a special case:

                if (st.hasMoreTokens()) {
                    String token  = st.nextToken();
                    String name = token.substring(0, token.indexOf(NAME_VALUE_SEPARATOR));
                    String value = token.substring(token.indexOf(NAME_VALUE_SEPARATOR) + 1, token.length());
                    domainStore.put(name, cookie);
                    cookie.put(name, value);
                }

                while (st.hasMoreTokens()) {
                    String token  = st.nextToken();
                    int separatorIndex = token.indexOf(NAME_VALUE_SEPARATOR);
                    if (separatorIndex < 0) {
                        // flag attributes such as HttpOnly or Secure carry no value
                        continue;
                    }
                    cookie.put(token.substring(0, separatorIndex).toLowerCase(Locale.US), token.substring(separatorIndex + 1));
                }
            }
        }
        saveCookieToStorage(connection);
    }

    /**
     * Prepares the appropriate cookie and header fields for a URLConnection
     * before it is sent to the host
     *
     * @throws IOException
     */
    public void setCookies(URLConnection connection)
            throws IOException {
        // let's determine the domain from where these cookies are being sent
        URL url = connection.getURL();
        String domain = getDomainFromHost(url.getHost());
        // and get the cookie store from it
        String path = url.getPath();    // or "/"
        Map cookieStore = (Map)store.get(domain);
        if (cookieStore == null) {
            loadCookieFromStorage();
            cookieStore = (Map)store.get(domain);
            if (cookieStore == null) {
                return;
            }
        }
        StringBuffer cookieStringBuffer = new StringBuffer();
        Iterator cookieNames = cookieStore.keySet().iterator();
        while (cookieNames.hasNext()) {
            String cookieName = (String)cookieNames.next();
            Cookie cookie = (Cookie)cookieStore.get(cookieName);

            if (comparePaths((String)cookie.get(PATH), path)) {
                cookieStringBuffer.append(cookieName);
                cookieStringBuffer.append(NAME_VALUE_SEPARATOR);
                cookieStringBuffer.append(cookie.get(cookieName));
                if (cookieNames.hasNext()) cookieStringBuffer.append(SET_COOKIE_SEPARATOR);
            }
        }
        try {
            String s = String.valueOf(cookieStringBuffer);
            if (TextUtils.isEmpty(s)) {
                return;
            }
            connection.setRequestProperty(COOKIE, s);
        } catch( IllegalStateException ise ) {
            throw new IOException("Illegal State! Cookies cannot be set on a URLConnection"
                    + " that is already connected. Only call"
                    + " setCookies(java.net.URLConnection) AFTER"
                    + " calling java.net.URLConnection.connect().");
        }
    }

	public void setCookieString(String domain, String cookie) {
        // We save all cookies and will send them depending on the path of the requested page.
        domain = getDomainFromHost(domain);

        Map<String, Cookie> domainStore;
        if (store.containsKey(domain)) {
            domainStore = (Map)store.get(domain);
        } else {
            domainStore = new DomainStore();
            store.put(domain, (DomainStore) domainStore);
        }

		Cookie eachDomainCookie = new Cookie();
		StringTokenizer st = new StringTokenizer(cookie, ";");

		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			String name = token.substring(0, token.indexOf(NAME_VALUE_SEPARATOR));
			String value = token.substring(token.indexOf(NAME_VALUE_SEPARATOR) + 1, token.length());
            if (name.equalsIgnoreCase("id")) {
                domainStore.put(name, eachDomainCookie);
            }
			eachDomainCookie.put(name, value);
		}


	}

    public String fetchCookies(String domain) {
        domain = getDomainFromHost(domain);
        if (store.containsKey(domain)) {
            Map<String, Cookie> domainStore = (Map)store.get(domain);
            StringBuffer stringBuffer = new StringBuffer();
            Iterator iter = domainStore.keySet().iterator();

            while(true) {
                if(!iter.hasNext()) {
                    return stringBuffer.toString();
                }

                String name = (String)iter.next();
                Cookie cookie = (Cookie) domainStore.get(name);
                stringBuffer.append(cookie.toString());
            }
        }
        return null;
    }

    /**
     * Parses the domain from which the cookies are being sent in order to use
     * it as the key in the Map, so we can easily store and retrieve cookies
     * from different domains.
     *
     * @return the domain name parsed from the host
     */
    private String getDomainFromHost(String host) {
        if (host.indexOf(DOT) != host.lastIndexOf(DOT)) {
            return host.substring(host.indexOf(DOT) + 1);
        } else {
            return host;
        }
    }

	/**
	 * Compares cookie path and requested path to see if the cookie should be included in the request.
	 * @param cookiePath : current cookie's path
	 * @param requestPath : requested page's path
	 * @return
	 *      true : a match comparing two paths
	 *      false : not a match.
	 */
    private boolean comparePaths(String cookiePath, String requestPath) {
        if (cookiePath == null) {
            return true;
        } else if (cookiePath.equals("/")) {
            return true;
        } else if (requestPath.regionMatches(0, cookiePath, 0, cookiePath.length())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return store.toString();
    }

	/**
	 * Call this function after storeCookies()
	 * Save the cookie store into internal storage with (domain, cookie) pair format.
	 */
	private void saveCookieToStorage(URLConnection urlConnection) {
		String cookie;
		String domain = urlConnection.getURL().getHost();
		cookie = fetchCookies(domain);
		saveCookiePairToStorage(new Pair<>(domain, KeyStoreHelper.get(mContext).encryptAndEncode(cookie)));
	}

	private void saveCookiePairToStorage(Pair<String, String> cookiePair) {
		File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);

			outputStream.writeObject(cookiePair);
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException: cache cookie into internal storage failed");
		}
	}

	private String loadCookieFromStorage() {
		String cookie = null;
		Pair<String, String> cookiePair = loadCookiePairFromStorage();
		if(cookiePair != null){
			String domain = (cookiePair).first;
			String encryptedCookie = (cookiePair).second;
			cookie = KeyStoreHelper.get(mContext).decryptAsString(encryptedCookie, encryptedCookie);
			setCookieString(domain, cookie);
		}
		return cookie;
	}

	private Pair<String, String> loadCookiePairFromStorage() {
		File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
		try {
			if( ! file.exists() )	return null;
			FileInputStream fileInputStream = new FileInputStream(file);
			ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
			Pair<String, String> cookiePair = (Pair<String, String>)inputStream.readObject();
			inputStream.close();
			return cookiePair;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "ClassNotFoundException: fetch cookie from internal storage failed");
		} catch (IOException e) {
			Log.e(TAG, "IOException: fetch cookie from internal storage failed");
		}
		return null;
	}

    public void clearCookieStore(){
        if (store != null) {
            store.clear();
        }
        File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
        file.delete();
    }

	public String getCookie(String url) throws MalformedURLException {
		URL u = new URL(url);
		String domain = getDomainFromHost(u.getHost());
		Map cookieStore = store.get(domain);
		if (cookieStore == null) {
			loadCookieFromStorage();
		}
		if (store.containsKey(domain)) {
			cookieStore = store.get(domain);
			if (cookieStore == null) {
				return null;
			}
			StringBuffer cookieStringBuffer = new StringBuffer();
			Iterator cookieNames = cookieStore.keySet().iterator();
			while (cookieNames.hasNext()) {
				String cookieName = (String) cookieNames.next();
				Cookie cookie = (Cookie) cookieStore.get(cookieName);
				cookieStringBuffer.append(cookieName);
				cookieStringBuffer.append(NAME_VALUE_SEPARATOR);
				cookieStringBuffer.append(cookie.get(cookieName));
				if (cookieNames.hasNext()) cookieStringBuffer.append(SET_COOKIE_SEPARATOR);
			}
			return cookieStringBuffer.toString();
		}
		return null;
	}
}
