/*
 * Value object for one login history entry: address, account, path, password, both ports, scheme,
 * service and session. The single-port constructors put the given port on the scheme in use and
 * the service default on the other. The shorter constructors default to DSM and an empty password
 * and session. Setters replace a null address, account, path or password with an empty string.
 * getDisplayAddress builds the label for a record from its host, any non-default port and its
 * path.
 */
package com.zalvono.sylib.history;

import android.text.TextUtils;

import com.zalvono.sylib.history.ShareHistoryManager.SynoService;

public class HistoryRecord {
    private String mAddress;
    private String mAccount;
    private String mPath;
    private String mPassword;
    private int mHttpPort;
    private int mHttpsPort;
    private boolean mIsHttps;
    private String mSession;
    private SynoService mService;

    public HistoryRecord(String address, String account, String path) {
        this(address, account, path, SynoService.DSM.getDefaultHttpPort(), "", false, SynoService.DSM, "");
    }

    public HistoryRecord(String address, String account, String path, int port, String password, boolean isHttps) {
        this(address, account, path, port, password, isHttps, SynoService.DSM, "");
    }

    public HistoryRecord(String address, String account, String path, int port, String password, boolean isHttps, String session) {
        this(address, account, path, port, password, isHttps, SynoService.DSM, session);
    }

    public HistoryRecord(String address, String account, String path, int port, String password, boolean isHttps, SynoService service) {
        this(address, account, path, port, password, isHttps, service, "");
    }

    /**
     * The given port goes to the active scheme and the default to the other. Example: port 7443,
     * HTTPS, DSM gives http 5000 and https 7443. Port 8080 over plain HTTP gives http 8080 and
     * https 5001.
     */
    public HistoryRecord(String address, String account, String path, int port, String password, boolean isHttps, SynoService service, String session) {
        int httpPort, httpsPort;
        if (isHttps) {
            httpPort = service.getDefaultHttpPort();
        } else {
            httpPort = port;
        }
        if (isHttps) {
            httpsPort = port;
        } else {
            httpsPort = service.getDefaultHttpsPort();
        }
        setAddress(address);
        setAccount(account);
        setPath(path);
        setHttpPort(httpPort);
        setHttpsPort(httpsPort);
        setPassword(password);
        setHttps(isHttps);
        setService(service);
        setSession(session);
    }

    /**
     * Both ports are taken as given, with no defaults filled in.
     */
    public HistoryRecord(String address, String account, String path, int httpPort, int httpsPort, String password, boolean isHttps, SynoService service, String session) {
        setAddress(address);
        setAccount(account);
        setPath(path);
        setHttpPort(httpPort);
        setHttpsPort(httpsPort);
        setPassword(password);
        setHttps(isHttps);
        setService(service);
        setSession(session);
    }

    /**
     * A match needs only address, account and path, compared case-sensitively. Ports, scheme,
     * service and password are ignored.
     */
    public boolean isSameRecord(HistoryRecord another) {
        return  mAddress.equals(another.getAddress()) &&
                mAccount.equals(another.getAccount()) &&
                mPath.equals(another.getPath());
    }

    public String getDisplayAddress() {
        String displayAddress = mAddress;
        // Only the port of the active scheme is compared with that service's default.
        int port = mIsHttps ? mHttpsPort : mHttpPort;
        int defaultPort = mIsHttps ? mService.getDefaultHttpsPort() : mService.getDefaultHttpPort();
        boolean isQuickConnectId = isQuickConnectId(displayAddress);
        // Example: host "box.lan", DSM over HTTP on port 5005, path "/web" gives
        // "box.lan:5005/web". On port 5000 it gives "box.lan/web".
        if (!isQuickConnectId && port != defaultPort) {
            displayAddress = displayAddress + ":" + port;
        }
        if (!TextUtils.isEmpty(mPath)) {
            displayAddress = displayAddress + mPath;
        }

        return displayAddress;
    }

    public static boolean isQuickConnectId(String host) {
        // True only for a non-empty host with no dot and no colon. Dotted names, IPv4 addresses,
        // hosts with a port and IPv6 literals fail, while a bare name such as "box" passes.
        return (!TextUtils.isEmpty(host) && host.indexOf('.') < 0 && host.indexOf(':') < 0);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address == null ? "" : address;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path == null ? "" : path;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public void setHttpPort(int httpPort) {
        mHttpPort = httpPort;
    }

    public int getHttpsPort() {
        return mHttpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        mHttpsPort = httpsPort;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account == null ? "" : account;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password == null ? "" : password;
    }

    public boolean isHttps() {
        return mIsHttps;
    }

    public void setHttps(boolean isHttps) {
        mIsHttps = isHttps;
    }

    public SynoService getService() {
        return mService;
    }

    public void setService(SynoService service) {
        mService = service;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        // Unlike the string setters above, the session is stored as given, null included.
        mSession = session;
    }
}
