/*
 * Shows results for a text query given in the launching intent, within one library and optionally
 * one collection, through a list fragment in "SEARCH_V1" mode. A menu item toggles between grid
 * and list thumbnails. It does this by writing the choice into the shared Common.sNavigationMode
 * and replacing the fragment. The app's mode on entry is saved and written back in onDestroy, so
 * the toggle does not outlive this screen.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zalvono.dsvideo.main.VideoListFragment;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.Locale;

public class SearchResultActivity extends ToolbarActivity {

    Common.VideoType mVideoType;
    String mQuery;
    String mLibraryId;
    String mCollectionId;
    private LibraryListVo.Library mLibrary;

    Common.NavigationMode mNavigationMode = Common.NavigationMode.THUMBNAIL_GRID;
    // The app's mode when this screen opened: the screen's own choice holds only while it lasts.
    private Common.NavigationMode mAppNavigationMode;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        setToolBar(R.id.toolbar);
        setDisplayShowTitleEnabled(true);

        // Both start from the app-wide mode; only mNavigationMode changes while the screen is
        // open.
        mNavigationMode = Common.sNavigationMode;
        mAppNavigationMode = Common.sNavigationMode;

        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.searching));
        // Cancelling the dialog, by back press, leaves the whole screen rather than just closing
        // the dialog.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                SearchResultActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        // The "type" extra is required; a missing value throws here, and a name matching no enum
        // constant makes valueOf throw. Locale.US keeps the upper-casing independent of the device
        // language.
        String videoType = intent.getStringExtra("type").toUpperCase(Locale.US);
        mVideoType = Common.VideoType.valueOf(videoType);
        mQuery = intent.getStringExtra("query");
        mLibraryId = intent.getStringExtra("library_id");
        mCollectionId = intent.getStringExtra("collection_id");
        // The record keeps the upper-cased type string, not the enum.
        mLibrary = new LibraryListVo.Library("search", mLibraryId, videoType);

        // The title is the localized search label, a colon and the raw query, with no trimming.
        setTitle(getString(R.string.search_title) + ":" + mQuery);
        Fragment fragment = getFragmentByNavigationMode();
        getSupportFragmentManager().beginTransaction().replace(R.id.search_content, fragment).commit();
    }

    /**
     * Creates the search result fragment.
     *
     * @return search fragment
     */
    public Fragment getFragmentByNavigationMode() {
        Fragment fragment = null;
        // The collection id and query come straight from the intent; the collection id is null
        // when the extra is absent.
        fragment = VideoListFragment.newSearchInstance(mLibrary, "SEARCH_V1", mCollectionId, mQuery);

        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_navigation:
                // Grid becomes list and list becomes grid; any other mode is left as is, and the
                // fragment is still rebuilt.
                if(mNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                    mNavigationMode = Common.NavigationMode.THUMBNAIL_LIST;
                }else if(mNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
                    mNavigationMode = Common.NavigationMode.THUMBNAIL_GRID;
                }
                // The result fragment and its adapter lay out by the app's navigation mode.
                Common.sNavigationMode = mNavigationMode;
                switchViewMode();
                break;
            default:
                break;
        }

        // The base handler still runs after each case here, because every branch breaks instead of
        // returning.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Restores the entry mode so other screens are unaffected by a toggle made here.
        Common.sNavigationMode = mAppNavigationMode;
        super.onDestroy();
    }

    /**
     * Replaces the search fragment with a newly created one.
     */
    private void switchViewMode() {
        // A freshly created fragment picks up the Common.sNavigationMode just written, which is
        // how the new layout takes effect.
        Fragment fragment = getFragmentByNavigationMode();
        getSupportFragmentManager().beginTransaction().replace(R.id.search_content, fragment).commit();
    }
}
