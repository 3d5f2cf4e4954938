/*
 * Supplies the settings the base splash activity asks for: the splash layout, the wizard check
 * from Common, the name returned by getEmptyGuardActivityName, and an HTTPS login check. That
 * check is true only for the host "synovideos", matched ignoring case.
 */
package com.zalvono.dsvideo;

import android.os.Bundle;

import com.zalvono.sylib.ui3.app.AbsSplashActivity;

public class SplashActivity extends AbsSplashActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean checkLoginForHttps(String host) {
        return host.equalsIgnoreCase("synovideos");
    }

    @Override
    protected boolean needShowWizard() {
        return Common.needShowWizard(this);
    }

    @Override
    public int getBackgroundLayoutId() {
        return R.layout.splash;
    }

    @Override
    public String getEmptyGuardActivityName() {
        return "com.zalvono.dsvideo.LOGIN";
    }
}
