/*
 * Shared base for library content screens. It inflates a recycler view with a fast scroller,
 * swipe-to-refresh and an empty view that holds loading and error panels, and leaves adapter setup
 * and data loading to subclasses through setAdapter and refresh. Refreshes come from a swipe, from
 * onResume, and from three local broadcasts that are handled only between onStart and onStop.
 * Search opens either an input dialog or a search screen, chosen by the server's movie API
 * version. Fragment arguments are captured once in onCreate, and subclasses read them through
 * getBundle.
 */
package com.zalvono.dsvideo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.SearchActivity;
import com.zalvono.dsvideo.SearchResultActivity;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import eu.davidea.fastscroller.FastScroller;

import java.io.IOException;
import java.util.List;

/**
 * An abstract Fragment class for different content list menu.
 */
public abstract class ContentListFragment extends BasicFragment implements Refreshable {
    /**
     * Container for both the loading and empty panels; setupEmptyView toggles its children against
     * the recycler view.
     */
    protected View mEmptyView;
    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefresh;
    protected FastScroller mFastScroller;
    protected boolean mIsLargeScreen;
    /**
     * Saved list state that subclasses can restore after a reload.
     */
    protected Parcelable mListViewState;

    /**
     * Obtained in onAttach, so it already exists when onStart registers the receiver.
     */
    protected LocalBroadcastManager mBroadcastManager;

    private Bundle mBundle;
    /**
     * Injected through setLibrary, not read from arguments here; search intents dereference it, so
     * subclasses must set it before the search menu can be used.
     */
    private LibraryListVo.Library mLibrary;

    /**
     * Both refresh actions force a reload, while UPDATE passes false and leaves the subclass free
     * to reuse cached data.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvono.dsvideo.REFRESH_VIDEO_LIST".equals(action)) {
                refresh(true);
            } else if ("com.zalvono.dsvideo.main.collection.REFRESH".equals(action)) {
                refresh(true);
            } else if ("com.zalvono.dsvideo.main.collection.UPDATE".equals(action)) {
                refresh(false);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        // Replaced with an empty bundle when absent, so getBundle never returns null to subclasses
        // after onCreate.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumbnail, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view); // this view includes loading view, error view and query result is empty view.
        mFastScroller = view.findViewById(R.id.fast_scroller);

        // Both lookups run on the inflated root rather than on mEmptyView, so they find the first
        // matching id anywhere in the layout.
        setLoadingView(view.findViewById(R.id.loading));
        setErrorView(view.findViewById(R.id.empty));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        // A pull gesture always forces a reload, unlike the non-forced refresh in onResume.
        mSwipeRefresh.setOnRefreshListener(() -> refresh(true));

        // Runs after onCreateView has assigned mRecyclerView and mFastScroller, which subclass
        // adapters depend on.
        setAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onOptionsItemSelected and the subclass menu callbacks are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
        intentFilter.addAction("com.zalvono.dsvideo.main.collection.REFRESH");
        intentFilter.addAction("com.zalvono.dsvideo.main.collection.UPDATE");
        // Paired with the unregister in onStop, so broadcasts sent while the fragment is stopped
        // are missed; onResume's refresh(false) covers that gap.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, with force set to false.
        refresh(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            onSearchClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clamps the reported movie API version to 1 or 2: a server reporting 3 becomes 2 and opens
     * the search screen, reporting 1 opens the text dialog, and an IOException falls back to 1.
     */
    public void onSearchClick() {
        int videoApiVersion;
        try {
            videoApiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            videoApiVersion = videoApiVersion >= 2 ? 2 : 1;
        } catch (IOException exception) {
            videoApiVersion = 1;
            exception.printStackTrace();
        }

        if (videoApiVersion == 1) {
            searchV1();
        } else {
            searchV2();
        }
    }

    public void searchV1() {
        popUpSearchDialog();
    }

    public void searchV2() {
        startSearchActivity();
    }

    private void startSearchActivity() {
        Intent intent = new Intent(getBasicActivity(), SearchActivity.class);
        intent.putExtra("library_id", mLibrary.getId());
        intent.putExtra("type", mLibrary.getType());
        startActivity(intent);
    }

    /**
     * Queries that are blank after trimming are dropped, so "   " never reaches onQueryTextSubmit.
     */
    public void popUpSearchDialog() {
        Common.getInputDialog(getBasicActivity(), R.string.search_title,
                text -> {
                    String query = text.getText().toString().trim();

                    if (TextUtils.isEmpty(query)) {
                        return;
                    }
                    onQueryTextSubmit(query);
                }).show();
    }

    public void onQueryTextSubmit(String query) {
        Intent intent = new Intent(getBasicActivity(), SearchResultActivity.class);
        intent.putExtra("type", getLibrary().getType());
        intent.putExtra("library_id", getLibrary().getId());
        intent.putExtra("query", query);
        startActivity(intent);
    }

    /**
     * A null list means still loading (spinner shown, list hidden), an empty list shows the empty
     * panel, and any other list shows only the recycler view; nothing happens before onCreateView
     * has run.
     */
    public void setupEmptyView(List<?> items) {
        if (mEmptyView != null) {
            if(items == null) {
                mEmptyView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.empty).setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
            } else if (items.size() == 0) {
                mEmptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                mEmptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.empty).setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In grid mode the grid dimensions set matching padding on the top and bottom and on both
     * sides; any other mode resets all padding to zero.
     */
    protected void setRecyclerViewPadding() {
        int paddingSide = 0;
        int paddingTop = 0;
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID && getContext() != null) {
            paddingTop = (int) getResources().getDimension(R.dimen.thumbnail_grid_padding_top);
            paddingSide = (int) getResources().getDimension(R.dimen.thumbnail_grid_padding_side);
        }
        mRecyclerView.setPadding(paddingSide, paddingTop, paddingSide, paddingTop);
    }

    abstract public void setAdapter();

    /**
     * Grid mode takes the span from Common; otherwise a large screen gets two columns and a phone
     * gets one.
     */
    protected int getGridSpan(Context context) {
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            //noinspection ConstantConditions
            return Common.getGridImageSpan(context);
        }
        return mIsLargeScreen ? 2 : 1;
    }

    public void setLibrary(LibraryListVo.Library library) {
        mLibrary = library;
    }

    public LibraryListVo.Library getLibrary() {
        return mLibrary;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    abstract public void refresh(boolean force);
}
