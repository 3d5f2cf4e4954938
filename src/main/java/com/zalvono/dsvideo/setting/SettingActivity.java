package com.zalvono.dsvideo.setting;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;

/**
 * Hosts the settings screen; the fragment sets the toolbar title itself.
 */
public class SettingActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        // On re-creation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
