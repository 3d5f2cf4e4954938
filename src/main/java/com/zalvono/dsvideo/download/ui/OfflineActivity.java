/*
 * Hosts the offline download list. It sets up a toolbar with an Up button and places a
 * DownloadFragment in the container, configured to list every download row except subtitles,
 * lowest _id first, with is_login set to false. The navigation mode starts as THUMBNAIL_GRID, is
 * saved in onSaveInstanceState and read back when the activity is recreated. Each time the mode is
 * applied, a new fragment replaces the old one.
 */
package com.zalvono.dsvideo.download.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;

public class OfflineActivity extends ToolbarActivity {
    public static final String NAVIGATION_MODE = "navigation_mode";

    private Common.NavigationMode mNavigationMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        // On recreation the saved mode name is turned back into the enum; otherwise the grid mode
        // is the default.
        if (savedInstanceState != null) {
            mNavigationMode = Common.NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        } else {
            mNavigationMode = Common.NavigationMode.THUMBNAIL_GRID;
        }
        switchViewMode(mNavigationMode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(NAVIGATION_MODE, mNavigationMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mNavigationMode = Common.NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        switchViewMode(mNavigationMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the toolbar acts like Back; other items go to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private Fragment getDownloadFragment(Common.NavigationMode navigationMode) {
        // Selects rows whose videoType is not SUBTITLE, ordered by _id ascending.
        String selection = "videoType != ? ";
        String[] selectionArgs = {Common.VideoType.SUBTITLE.toString()};
        String sortOrder = "_id asc";
        Fragment fragment = DownloadFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("selection", selection);
        bundle.putStringArray("selectionArgs", selectionArgs);
        bundle.putString("sortOrder", sortOrder);
        bundle.putBoolean("is_login", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void switchViewMode(Common.NavigationMode navigationMode) {
        Fragment fragment = getDownloadFragment(navigationMode);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
