/*
 * Builds the main browse screen. Its side headers come from a list of drawer items, each shown as
 * a PageRow whose content fragment PageRowFragmentFactory creates from the item's type. Entries go
 * into mDrawerItems in a fixed order: settings, home and playlist first, then four fixed library
 * entries when only API version 1 is supported, then the libraries fetched from the server or
 * reused from CacheManager. Once the list is complete, setupHeaders turns it into the row adapter
 * and, on a fresh start, selects the second entry after a delay. Per-library tab state read from
 * the saved bundle is passed to each library's TabContainerFragment.
 */
package com.zalvono.dsvideo.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DividerPresenter;
import androidx.leanback.widget.DividerRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.model.DrawerItem;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.LibraryListVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainFragment extends BrowseSupportFragment {
    private static final String TAG = "MainFragment";
    private static final String TAB_STATE = "tab_state";

    /**
     * Library-list load in flight; it is aborted before a new load starts and in onDestroy.
     */
    NetworkTask<Void, Void, LibraryListVo> mTask;
    private ProgressDialog mProgressDialog;
    private BackgroundHelper mBackgroundHelper;
    /**
     * Entries in header order. Type 1 opens SettingsGirdFragment, type 2 a TabContainerFragment
     * for its library, type 3 HomePageRowsFragment and type 4 CollectionGirdFragment. The factory
     * switch and the home removal rely on these numbers.
     */
    private List<DrawerItem> mDrawerItems = new ArrayList<>();
    private ArrayObjectAdapter mHeadersAdapter;

    private WebApiConnectionManager mCM;
    /**
     * Set in onCreate from whether a saved bundle exists; only setupHeaders reads it.
     */
    private boolean mIsRestoreByOS;
    /**
     * Maps a library's unique key to its saved tab state, or is null on a fresh start; the factory
     * reads it.
     */
    private HashMap<String, Integer> mTabContentState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the map stored under TAB_STATE; this is null if nothing was stored under that
            // key.
            mTabContentState = (HashMap<String, Integer>) savedInstanceState.getSerializable(TAB_STATE);
            mIsRestoreByOS = true;
        } else {
            mIsRestoreByOS = false;
        }
        // Registering the factory for PageRow makes the browse fragment ask it for a content
        // fragment whenever a PageRow header is selected.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());
        mBackgroundHelper = new BackgroundHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        // Get the instance to get already-loggedin login data
        mCM = WebApiConnectionManager.getInstance();
        // Add fix libraries
        addCommonFixLibraries();

        // With version 2, every library comes from the server. With version 1, the four fixed
        // library entries are added first and the server's list is appended after them.
        if (Utils.supportLibraryV2()) {
            loadLibraries(2);
        } else {
            addFixLibrariesV1();
            loadLibraries(1);
        }
        setupUIElements();
        setupEventListeners();
    }

    @Override
    public void onStop(){
        // Releases the background helper when the screen stops; onDestroy then clears its pending
        // task.
        mBackgroundHelper.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears CacheManager, which loadLibraries checks to decide whether to skip the fetch.
        CacheManager.getInstance().clear();
        mBackgroundHelper.clearBackgroundTask();
        if(mTask != null){
            mTask.abort();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

    }

    // VideoStation API version 1
    private void addFixLibrariesV1() {
        // Each fixed V1 entry uses library id "0" and a video type string, the same pair that
        // addLoadedLibrary checks when it retitles default libraries.
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.tab_movie))
                .type(2)
                .icon(R.drawable.icon_indicator_movie)
                .library(new Library("0","movie",getString(R.string.tab_movie)))
                .build());
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.tab_tvshow))
                .type(2)
                .icon(R.drawable.icon_indicator_tv)
                .library(new Library("0","tvshow",getString(R.string.tab_tvshow)))
                .build());
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.tab_home_video))
                .type(2)
                .icon(R.drawable.icon_indicator_home_video)
                .library(new Library("0", "home_video", getString(R.string.tab_home_video)))
                .build());
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.tab_tv_recorder))
                .type(2)
                .icon(R.drawable.icon_indicator_tv_recording)
                .library(new Library("0", "tv_record", getString(R.string.tab_tv_recorder)))
                .build());
    }

    // Others
    private void addCommonFixLibraries() {
        // Added before any library, so settings sits at index 0, home at 1 and playlist at 2.
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.settings))
                .type(1)
                .icon(R.drawable.icon_indicator_setting)
                .build());
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.tab_home))
                .type(3)
                .icon(R.drawable.icon_indicator_home)
                .build());
        mDrawerItems.add(new DrawerItem.Builder(getString(R.string.playlist_title))
                .type(4)
                .icon(R.drawable.icon_indicator_playlist)
                .build());
    }

    /**
     * Shows the progress dialog, then either reuses the cached library list right away or fetches
     * it in the background with the given API version. On success, both paths end in
     * addLoadedLibrary, which sets up the headers.
     */
    private void loadLibraries(final int version) {
        showProgressDialog();
        // A previous task is aborted first so that mTask only ever holds the newest load.
        if (mTask != null) {
            mTask.abort();
        }
        if(CacheManager.getInstance().getLoadedLibraries() != null) {
            dismissProgressDialog();
            addLoadedLibrary(CacheManager.getInstance().getLoadedLibraries().getLibraries());
        } else {
            mTask = new NetworkTask<Void, Void, LibraryListVo>() {

                @Override
                protected LibraryListVo doNetworkAction() throws IOException {
                    return mCM.getLibraryList(version);
                }
            };
            mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
                @Override
                public void onComplete(LibraryListVo libraryListVo) {
                    dismissProgressDialog();
                    // Cached before use so a later call can skip the request while the cache holds
                    // it.
                    CacheManager.getInstance().setLoadedLibraries(libraryListVo);
                    MainFragment.this.addLoadedLibrary(libraryListVo.getLibraries());
                }

            });
            mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception ex) {
                    // On failure the headers are set up with the fixed entries only.
                    dismissProgressDialog();
                    setupHeaders();
                }
            });
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Turns each visible library into a type-2 entry. Default libraries (id "0") are retitled with
     * the local tab name, and the icon is chosen by video type; an unknown type keeps icon 0. For
     * example, a visible movie library with id "0" plus a hidden tvshow library yield one entry
     * titled with R.string.tab_movie.
     */
    private void addLoadedLibrary(List<Library> libraryList) {
        List<DrawerItem> drawerList = new ArrayList<>();
        for (Library library : libraryList) {
            // initFilterData runs on every library, visible or not, before the visibility check.
            library.initFilterData();
            // Ignore invisible libraries
            if (!library.isVisible()) {
                continue;
            }
            int resId = 0;
            switch (library.getVideoType()) {
                case "tvshow":
                    if (library.getId().equals("0")){
                        library.setTitle(getString(R.string.tab_tvshow));
                    }
                    resId = R.drawable.icon_indicator_tv;
                    break;
                case "movie":
                    if (library.getId().equals("0")){
                        library.setTitle(getString(R.string.tab_movie));
                    }
                    resId = R.drawable.icon_indicator_movie;
                    break;
                case "tv_record":
                    if(library.getId().equals("0")){
                        library.setTitle(getString(R.string.tab_tv_recorder));
                    }
                    resId = R.drawable.icon_indicator_tv_recording;
                    break;
                case "home_video":
                    if(library.getId().equals("0")){
                        library.setTitle(getString(R.string.tab_home_video));
                    }
                    resId = R.drawable.icon_indicator_home_video;
                    break;
            }
            drawerList.add(new DrawerItem.Builder(library.getTitle())
                    .type(2)
                    .icon(resId)
                    .library(library)
                    .build());
        }
        // With V2 and no visible library, the first type-3 (home) entry is removed. The V1 path
        // never removes it.
        if(drawerList.size() == 0 && Utils.supportLibraryV2()){
            // Remove the home entry
            Iterator<DrawerItem> iter = mDrawerItems.iterator();
            while(iter.hasNext()){
                if(iter.next().getType() == 3){
                    iter.remove();
                    break;
                }
            }
        }
        // Loaded libraries are appended after the fixed entries, so the fixed order stays in
        // front.
        mDrawerItems.addAll(drawerList);
        setupHeaders();
    }

    //Set HeaderItem's adapter
    private void setupHeaders() {
        // Each call builds a new adapter from the whole list, keeping list order.
        mHeadersAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        int index = 0;
        int position = 0;
        while (index < mDrawerItems.size()) {
            DrawerItem item = mDrawerItems.get(index);
            mHeadersAdapter.add(position, new PageRow(item));
            position++;
            index++;
        }
        setAdapter(mHeadersAdapter);

        // Keep the restored selection if the Activity is re-created by OS
        if (!mIsRestoreByOS) {
            // The selected index = 1 since the 0 is for settings
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelectedPosition(1, true);
                }
            }, 1000);
        }
    }

    /*
     * This method sets up UI details, such as header state and colors.
     */
    @SuppressWarnings("ResourceType")
    private void setupUIElements() {
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set brand color and search icon color
        setBrandColor(getResources().getColor(R.color.fastlane_background));
        setSearchAffordanceColor(getResources().getColor(R.color.black));

        // ClassPresenterSelector also matches superclasses, so PageRow headers use
        // IconHeaderItemPresenter and DividerRow uses DividerPresenter.
        setHeaderPresenterSelector(new ClassPresenterSelector()
                .addClassPresenter(DividerRow.class, new DividerPresenter())
                .addClassPresenter(Row.class, new IconHeaderItemPresenter()));
    }

    /*
     * This method sets up the click listener for the Leanback search icon in
     * top bar.
     */
    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search icon in the top bar opens the global search screen.
                Intent intent = new Intent(getActivity(), SearchGlobalActivity.class);
                startActivity(intent);
            }
        });
    }

    public void showProgressDialog(){
        // isAdded keeps a late call, such as one from a network callback, from showing the dialog
        // once the fragment is detached.
        if (isAdded()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog(){
        // Only dismisses a dialog that is showing, so calling it when nothing is shown has no
        // effect.
        if(mProgressDialog.isShowing() && isAdded()){
            mProgressDialog.dismiss();
        }
    }

    private class PageRowFragmentFactory extends FragmentFactory {

        @Override
        public Fragment createFragment(Object rowObj) {
            // Each PageRow's header item is the DrawerItem it was built from in setupHeaders.
            Row row = (Row) rowObj;
            DrawerItem item = (DrawerItem) row.getHeaderItem();
            switch (item.getType()) {
                case 3:
                    return new HomePageRowsFragment();
                case 4:
                    return new CollectionGirdFragment();
                case 1:
                    return new SettingsGirdFragment();
                case 2:
                    // Stays 0 when no state was restored or the library's key is not in the map.
                    int tabState = 0;
                    if(mTabContentState != null && mTabContentState.containsKey(item.getLibrary().getUniqueKey())){
                        tabState = mTabContentState.get(item.getLibrary().getUniqueKey());
                    }
                    return TabContainerFragment.newInstance(item.getLibrary(), tabState);
                default:
                    // Any other type gets an empty fragment.
                    return new Fragment();
            }
        }
    }
}
