/*
 * Hosts the offline downloads list on a toolbar screen, choosing the two-column or the
 * single-column list fragment by the large_screen resource. The list fragment's arguments make it
 * show every download row whose videoType is not SUBTITLE, in ascending _id order, with is_login
 * false. The navigation mode is saved with the instance state and read back on recreation, and
 * each create or restore replaces the container's fragment again.
 */
package com.zalvono.dsvideo.download;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.MenuItem;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;

public class OfflineActivity extends ToolbarActivity {

    /**
     * Bundle key for the navigation mode; it is written with name() and read back with valueOf, so
     * the two must stay paired.
     */
    public static final String NAVIGATION_MODE = "navigation_mode";
    private Common.NavigationMode mNavigationMode;
    private boolean mIsLargeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        // Read before building the fragment, since it decides which list fragment is used.
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
        if (savedInstanceState != null){
            mNavigationMode = Common.NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        }
        else{
            // A fresh start with no saved state defaults to the thumbnail grid mode.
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
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mNavigationMode = Common.NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        switchViewMode(mNavigationMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button acts the same as the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Fragment getDownloadFragment(Common.NavigationMode navigationMode){
        String args[] = new String[]{Common.VideoType.SUBTITLE.toString()};
        Fragment f = mIsLargeScreen ? DownloadTwoColumnListFragment.newInstance() : DownloadListFragment.newInstance();
        Bundle bundle = new Bundle();
        // Subtitle rows are left out through the "?" placeholder, filled by the SUBTITLE name in
        // args.
        bundle.putString("selection", "videoType != ? ");
        bundle.putStringArray("selectionArgs", args);
        bundle.putString("sortOrder", "_id asc");
        bundle.putBoolean("is_login", false);
        f.setArguments(bundle);
        return f;
    }

    private void switchViewMode(Common.NavigationMode navigationMode){
        Fragment f = getDownloadFragment(navigationMode);
        // replace removes any fragment already in the container, so calling this again on restore
        // does not stack lists.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }
}
