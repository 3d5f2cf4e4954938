package com.zalvono.sylibx.sydownloadmanager;

/**
 * Settings of the download manager that the app may change.
 */
public final class SyDownloadManager {

    /** The settings in force for every download started after a change. */
    public static final Config config = new Config();

    private SyDownloadManager() {
    }

    public static final class Config {
        private volatile boolean mVerifyCert = true;

        /**
         * Whether HTTPS downloads check the server certificate; on unless turned off.
         */
        public boolean getVerifyCert() {
            return mVerifyCert;
        }

        public void setVerifyCert(boolean verifyCert) {
            mVerifyCert = verifyCert;
        }
    }
}
