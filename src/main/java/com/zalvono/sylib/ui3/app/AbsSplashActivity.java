package com.zalvono.sylib.ui3.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's splash background for a moment, then starts the screen named by
 * {@link #getEmptyGuardActivityName()} (an intent action inside this app) and finishes.
 * On a first run ({@link #needShowWizard()}) it goes on at once, since the next screen shows the
 * wizard. A launch link whose host passes {@link #checkLoginForHttps(String)} is a login request:
 * its query parameters go to the next screen as extras.
 */
public abstract class AbsSplashActivity extends AppCompatActivity {
    private static final long SPLASH_TIME_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStartNext = new Runnable() {
        @Override
        public void run() {
            startNextActivity();
        }
    };

    public abstract int getBackgroundLayoutId();

    public abstract String getEmptyGuardActivityName();

    protected abstract boolean needShowWizard();

    /**
     * Whether a launch link with this host asks to log in.
     */
    public abstract boolean checkLoginForHttps(String host);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getBackgroundLayoutId());
        mHandler.postDelayed(mStartNext, needShowWizard() ? 0 : SPLASH_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mStartNext);
        super.onDestroy();
    }

    private void startNextActivity() {
        Intent intent = new Intent(getEmptyGuardActivityName());
        intent.setPackage(getPackageName());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        Uri uri = getIntent().getData();
        if (uri != null && uri.isHierarchical() && uri.getHost() != null
                && checkLoginForHttps(uri.getHost())) {
            for (String name : uri.getQueryParameterNames()) {
                intent.putExtra(name, uri.getQueryParameter(name));
            }
            intent.putExtra("useHttps", uri.getBooleanQueryParameter("useHttps", false));
        }
        startActivity(intent);
        finish();
    }
}
