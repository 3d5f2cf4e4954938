/*
 * Holds the per-app login settings and per-service port pairs attached to one shared history
 * entry. Login data is keyed by app name and ports by the lowercased service name, so apps using
 * the same service share one Ports object. Lookups by app go from app to service to ports. They
 * fall back to the service's default ports, or to PHOTO or DSM when the app has no data. update
 * merges another instance's data for one app, replacing that app's login data and adjusting only
 * the port of the scheme it uses.
 */
package com.zalvono.sylib.history;

import com.zalvono.sylib.history.ShareHistoryManager.SynoService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HistoryExtraData {
    private Map<String, AppLoginData> mAppDatas;
    private Map<String, Ports> mServicePorts;

    public static class Ports {
        private int mHttpPort;
        private int mHttpsPort;
        public Ports(int httpPort, int httpsPort) {
            mHttpPort = httpPort;
            mHttpsPort = httpsPort;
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
    }

    public HistoryExtraData(String app,
                            SynoService service,
                            int httpPort,
                            int httpsPort,
                            boolean isHttps,
                            boolean isSavePassword,
                            String session) {
        mServicePorts = new HashMap<String, Ports>();
        // The constructor seeds each map with exactly one entry, for the given app and its
        // service.
        mServicePorts.put(getServiceKey(service), new Ports(httpPort, httpsPort));

        mAppDatas = new HashMap<String, AppLoginData>();
        AppLoginData data = new AppLoginData(service, isHttps, isSavePassword, session);
        mAppDatas.put(app, data);
    }

    /**
     * Locale.US keeps keys stable on any device locale, e.g. FILE always becomes "file".
     */
    private static String getServiceKey(SynoService service) {
        return service.toString().toLowerCase(Locale.US);
    }

    public void addServicePorts(SynoService service, Ports ports) {
        // The map is created on demand when absent, so ports can be added even if it was never
        // set.
        if (mServicePorts == null) {
            mServicePorts = new HashMap<String, Ports>();
        }
        mServicePorts.put(getServiceKey(service), ports);
    }

    private Ports getServicePorts(SynoService service) {
        Ports ports;
        // Default pairs are built fresh and never stored, so changing a returned default Ports has
        // no lasting effect.
        if (mServicePorts == null) {
            ports = new Ports(service.getDefaultHttpPort(), service.getDefaultHttpsPort());
        } else {
            ports = mServicePorts.get(getServiceKey(service));
            if (ports == null) {
                ports = new Ports(service.getDefaultHttpPort(), service.getDefaultHttpsPort());
            }
        }
        return ports;
    }

    public boolean getIsHttpsByApp(String app) {
        // An app without login data counts as plain HTTP.
        boolean isHttps = false;
        if (mAppDatas != null) {
            AppLoginData appData = mAppDatas.get(app);
            if (appData != null && appData.isHttps()) {
                isHttps = true;
            }
        }
        return isHttps;
    }

    public int getHttpPortByApp(String app) {
        return getPortsByApp(app).getHttpPort();
    }

    public int getHttpsPortByApp(String app) {
        return getPortsByApp(app).getHttpsPort();
    }

    public Ports getPortsByApp(String app) {
        return getServicePorts(getServiceByApp(app));
    }

    public SynoService getServiceByApp(String app) {
        SynoService service;
        AppLoginData loginData = mAppDatas.get(app);
        if (loginData == null) {
            // Without login data for the app, the photo app falls back to the PHOTO service, others to DSM.
            if ("com.zalvono.dsphoto".equals(app)) {
                service = SynoService.PHOTO;
            } else {
                service = SynoService.DSM;
            }
        } else {
            service = loginData.getService();
        }
        return service;
    }

    public boolean getIsSavePasswordByApp(String app) {
        // Returns false when there is no map or no entry for the app.
        return mAppDatas != null && mAppDatas.get(app) != null ? mAppDatas.get(app).isSavePassword() : false;
    }

    public String getSessionByApp(String app) {
        // Returns an empty string when the app has no entry, while a stored null session comes
        // back as null.
        return mAppDatas != null && mAppDatas.get(app) != null ? mAppDatas.get(app).getSession() : "";
    }

    public AppLoginData getAppLoginData(String app) {
        return mAppDatas.get(app);
    }

    public void update(String app, HistoryExtraData newExtra) {
        // The app's login data is replaced outright by the data the new instance holds for that
        // app.
        mAppDatas.put(app, newExtra.getAppLoginData(app));
        SynoService service = newExtra.getServiceByApp(app);
        Ports ports = mServicePorts.get(getServiceKey(service));
        Ports newPorts = newExtra.getPortsByApp(app);
        // For the first pair seen for this service, the new Ports object is adopted as a whole.
        if (ports == null) {
            mServicePorts.put(getServiceKey(service), newPorts);
        } else {
            // Only the port of the new login's scheme is copied. Example: stored DSM 5000/5001
            // plus an HTTPS login on 6001 gives 5000/6001. The pair is changed in place, so other
            // apps sharing it see the change.
            if (newExtra.getIsHttpsByApp(app)) {
                ports.setHttpsPort(newPorts.getHttpsPort());
            } else {
                ports.setHttpPort(newPorts.getHttpPort());
            }
            mServicePorts.put(getServiceKey(service), ports);
        }
    }

    public static class AppLoginData {
        /**
         * The service is stored as its enum name and turned back into a SynoService only in
         * getService.
         */
        private String mService;
        private boolean mIsHttps;
        private boolean mIsSavePassword;
        private String mSession;

        public AppLoginData(SynoService service, boolean isHttps, boolean isSavePassword, String session) {
            mService = service.toString();
            mIsHttps = isHttps;
            mIsSavePassword = isSavePassword;
            mSession = session;
        }

        public boolean isHttps() {
            return mIsHttps;
        }

        public void setIsHttps(boolean isHttps) {
            mIsHttps = isHttps;
        }

        public boolean isSavePassword() {
            return mIsSavePassword;
        }

        public void setIsSavePassword(boolean isSavePassword) {
            mIsSavePassword = isSavePassword;
        }

        public SynoService getService() {
            SynoService service;
            try {
                // valueOf throws for a null or unknown name, and both cases fall back to DSM.
                service = SynoService.valueOf(mService);
            } catch (Exception e) {
                service = SynoService.DSM;
            }
            return service;
        }

        public void setSynoService(SynoService service) {
            mService = service.toString();
        }

        public void setSession(String mSession) {
            this.mSession = mSession;
        }

        public String getSession() {
            return mSession;
        }
    }
}
