package com.zalvono.sylib.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows nothing: opens the default target (an intent action inside this app), handing on the
 * extras it was started with, and finishes.
 */
public abstract class AbsEmptyGuardActivity extends Activity {

    public abstract String getDefaultTargetActivityName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getDefaultTargetActivityName());
        intent.setPackage(getPackageName());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
