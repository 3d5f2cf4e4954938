/*
 * Lists downloaded videos in a grid or a list layout and toggles between them from a menu item.
 * The current mode is saved in the instance state and restored on recreation. getDownloadFragment
 * builds the fragment for a mode, using a two-column list on large screens, and gives it query
 * arguments that exclude subtitle rows. switchViewMode puts that fragment into the container in
 * place of the previous one.
 */
package com.zalvono.dsvideo;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.dsvideo.MainFragmentPagerActivity.NavigationMode;
import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.download.DownloadGridFragment;
import com.zalvono.dsvideo.download.DownloadListFragment;
import com.zalvono.dsvideo.download.DownloadTwoColumnListFragment;

public class OfflineActivity extends ActionBarActivity {
    /**
     * Bundle key under which the mode's enum name is saved.
     */
    public static final String NAVIGATION_MODE = "navigation_mode";
    /*
     * flag to record layout is large or small
     */
    private boolean mIsLargeScreen;
    private NavigationMode mNavigationMode;
    private Fragment mDownloadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Resource flag that picks the two-column list fragment over the single list.
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        setContentView(R.layout.video_info_container);
        
        // A saved name is turned back into the enum; a fresh start defaults to the thumbnail grid.
        if (savedInstanceState != null) {
            mNavigationMode = NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        } else {
            mNavigationMode = MainFragmentPagerActivity.NavigationMode.THUMBNAIL_GRID;
        }
        switchViewMode(mNavigationMode);
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing name() lets NavigationMode.valueOf rebuild the same constant.
        outState.putString(NAVIGATION_MODE, mNavigationMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mNavigationMode = NavigationMode.valueOf(savedInstanceState.getString(NAVIGATION_MODE));
        switchViewMode(mNavigationMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            case R.id.menu_navigation:
                // Toggles between the grid and list modes; any other mode is left as it is.
                if (mNavigationMode == NavigationMode.THUMBNAIL_GRID) {
                    mNavigationMode = NavigationMode.THUMBNAIL_LIST;
                } else if (mNavigationMode == NavigationMode.THUMBNAIL_LIST) {
                    mNavigationMode = NavigationMode.THUMBNAIL_GRID;
                }
                switchViewMode(mNavigationMode);
                break;
        }
        return ret;
    }

    /**
     * get Downloads contents' fragment.
     */
    private Fragment getDownloadFragment(NavigationMode mode) {
        Fragment f = null;

        // The query keeps rows whose videoType differs from SUBTITLE's string and sorts them by
        // ascending _id, so subtitle files aren't listed as videos.
        String selection = "videoType != ? ";
        String[] selectionArgs = {VideoType.SUBTITLE.toString()};
        String orderBy = "_id asc";

        if (mode == NavigationMode.THUMBNAIL_GRID) {
            f = DownloadGridFragment.newInstance();
        } else if (mode == NavigationMode.THUMBNAIL_LIST) {
            // A large screen uses the two-column list, a small one the single-column list.
            if (mIsLargeScreen) {
                f = DownloadTwoColumnListFragment.newInstance();
            } else {
                f = DownloadListFragment.newInstance();
            }
        }

        // The same arguments are passed whichever fragment is chosen, so both layouts show the
        // same rows in the same order.
        Bundle bundle = new Bundle();
        bundle.putString("selection", selection);
        bundle.putStringArray("selectionArgs", selectionArgs);
        bundle.putString("sortOrder", orderBy);
        // Passes is_login as false for the offline listing.
        bundle.putBoolean("is_login", false);
        f.setArguments(bundle);

        return f;
    }
    
    /**
     * switch view mode between grid and list layout.
     */
    private void switchViewMode(NavigationMode mode) {
        // Each switch builds a fresh fragment, and replace removes the one already in the
        // container, so only one listing is shown.
        mDownloadFragment = getDownloadFragment(mode);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mDownloadFragment)
                .commit();
    }
}
