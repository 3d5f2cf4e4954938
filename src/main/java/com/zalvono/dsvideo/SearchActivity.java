/*
 * Runs a keyword-and-filter search over one library and swaps the screen between a hint layout and
 * a video list. Launch extras supply the library id and video type. They seed a search library
 * record whose filter data holds the keyword and the filter conditions. Startup, keyword
 * submission and the refresh broadcast all funnel into refresh(). refresh() rebuilds the menu,
 * creates or reuses the list fragment, reloads it and copies the filter data into
 * Common.gFilterData. The receiver is registered only between onStart and onStop, so broadcasts
 * sent while the screen is stopped are not handled.
 */
package com.zalvono.dsvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.filter.FilterFragment;
import com.zalvono.dsvideo.main.VideoListFragment;
import com.zalvono.dsvideo.main.collection.ShareCollectionFragment;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class SearchActivity extends ToolbarActivity {

    /**
     * Null while the hint layout is shown. refresh() sets it once criteria exist and then reuses
     * the same fragment for later searches instead of replacing it.
     */
    private VideoListFragment mFragment;

    private String mLibraryId, mVideoType;
    private LibraryListVo.Library mLibrary;

    private LocalBroadcastManager mBroadcastManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setDisplayShowTitleEnabled(false);

        // The launching intent must carry extras; without them getExtras() returns null and the
        // next line throws.
        Bundle bundle = getIntent().getExtras();
        mLibraryId = bundle.getString("library_id");
        mVideoType = bundle.getString("type");
        // Menu state, the keyword and the list fragment all read the filter data held inside this
        // record.
        mLibrary = new LibraryListVo.Library("Search", mLibraryId, mVideoType);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        EditText keywordEditText = (EditText) findViewById(R.id.search_text);
        keywordEditText.requestFocus();
        keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text is ignored, so pressing the action key on a cleared field keeps the
                // previous keyword in effect. Returning false leaves the event unconsumed for the
                // editor's default handling.
                if (v.getText().length() > 0){
                    onQueryTextSubmit(v.getText().toString());
                }
                return false;
            }
        });
        // Shows either the hint layout or results at startup, depending on what the filter data
        // already holds.
        refresh();
    }

    @Override protected void onStart() {
        super.onStart();
        mBroadcastManager.registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.zalvono.dsvideo.REFRESH_VIDEO_LIST"));
    }

    @Override protected void onStop() {
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    // region Option menu
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_filter, menu);

        final MenuItem filterItem = menu.findItem(R.id.menu_search_filter);
        // Save is enabled only when there is a keyword or a condition. refresh() invalidates the
        // menu, so this is re-evaluated after every search.
        menu.findItem(R.id.menu_save).setEnabled(mLibrary.getFilterData().hasAnyConditionOrKeyword());

        // Only conditions, not the keyword alone, switch the filter icon to its active variant.
        if (mLibrary.getFilterData().hasAnyCondition()) {
            filterItem.setIcon(R.drawable.tool_filter_action);
        } else {
            filterItem.setIcon(R.drawable.tool_filter);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_filter:
                showFilterFragment();
                return true;
            case R.id.menu_save:
                showShareCollectionFragment();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion

    private void showFilterFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("library_id", mLibraryId);
        bundle.putString("type", mVideoType);
        // The dialog receives the filter data object itself; the bundle carries just the library
        // id and type.
        FilterFragment.newInstance(bundle, mLibrary.getFilterData()).show(getSupportFragmentManager(), null);
    }

    private void showShareCollectionFragment() {
        ShareCollectionFragment.newCreateSmartShareInstance(true, mLibraryId, mVideoType, mLibrary.getFilterData())
                .show(getSupportFragmentManager(), null);
    }

    public boolean onQueryTextSubmit(String query) {
        // Surrounding spaces are dropped, so a query of only spaces is stored as an empty keyword.
        final String keyword = query.trim();
        mLibrary.getFilterData().setKeyword(keyword);
        refresh();
        return true;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any local broadcast with the refresh-video-list action re-runs the current search
            // with unchanged criteria.
            refresh();
        }
    };

    private void refresh() {
        // Invalidated first so the save and filter items reflect the criteria being applied now.
        supportInvalidateOptionsMenu();

        if (mLibrary.getFilterData().hasAnyConditionOrKeyword()) {
            // For example, on the first keyword mFragment is null, so the list is created and
            // attached. On the second keyword the same fragment is only told to reload.
            if (mFragment == null) {
                mFragment = getFragmentByNavigationMode();
                nextFragment(mFragment);
            }
            mFragment.refresh(true);
        } else {
            // Clearing all criteria discards the list fragment, so the next search builds a fresh
            // one.
            nextFragment(new SearchHintFragment());
            mFragment = null;
        }

        // Published to a shared static after every refresh so code outside this activity sees the
        // latest criteria.
        Common.gFilterData = mLibrary.getFilterData();
    }

    private void nextFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.empty, fragment);
        transaction.commit();
        // Runs the replace at once, so a newly created list fragment is attached before
        // refresh(true) is called on it.
        getSupportFragmentManager().executePendingTransactions();
    }

    private VideoListFragment getFragmentByNavigationMode() {
        // Uses search mode "SEARCH_V2" with no collection id or query; the keyword travels inside
        // mLibrary's filter data instead.
        return VideoListFragment.newSearchInstance(mLibrary, "SEARCH_V2", null, null);
    }

    public static class SearchHintFragment extends Fragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_search_hint, container, false);
        }
    }
}
