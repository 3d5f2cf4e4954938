package com.zalvono.sylibx.gdprhelper;

/**
 * Which edition of an app asks for the agreement, and which optional items it offers: usage data
 * collection (udc) and a push service. Both are on until switched off.
 */
public class AppType {
    private final boolean mChina;
    private boolean mUdc = true;
    private boolean mPushService = true;

    private AppType(boolean china) {
        mChina = china;
    }

    public static AppType china() {
        return new AppType(true);
    }

    public AppType udc(boolean enabled) {
        mUdc = enabled;
        return this;
    }

    public AppType pushService(boolean enabled) {
        mPushService = enabled;
        return this;
    }

    public boolean isChina() {
        return mChina;
    }

    public boolean hasUdc() {
        return mUdc;
    }

    public boolean hasPushService() {
        return mPushService;
    }
}
