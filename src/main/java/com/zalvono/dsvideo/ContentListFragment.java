/*
 * Abstract base for fragments that show a library's content in an AbsListView. A subclass must
 * pass its view to setAbsListView before onActivityCreated, which wires the click, scroll and
 * selection listeners, calls setAdapter and then refresh(false). refresh(false) runs again on
 * every onResume, and refresh(true) runs when a local REFRESH_VIDEO_LIST broadcast arrives while
 * the fragment is started. Search either opens a keyword dialog or starts SearchActivity,
 * depending on the server's maximum Movie API version.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.io.IOException;
import java.util.List;

public abstract class ContentListFragment extends BasicFragment implements AdapterView.OnItemClickListener, Refreshable
        , AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Must be set through setAbsListView before onActivityCreated, which uses it without a null
     * check.
     */
    private AbsListView mAbsListView;

    protected boolean mIsLargeScreen;

    /**
     * Never null after onCreate: it falls back to an empty Bundle when the fragment has no
     * arguments.
     */
    private Bundle mBundle;

    /**
     * Set through setLibrary. Both search paths dereference it, so it must be set before a search
     * starts.
     */
    private LibraryListVo.Library mLibrary;

    protected Parcelable mListViewState;

    protected boolean mIsListViewInit = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        mBundle = getArguments();
        if (null == mBundle) {
            mBundle = new Bundle();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAbsListView.setOnItemClickListener(this);
        mAbsListView.setOnScrollListener(this);
        mAbsListView.setOnItemSelectedListener(this);

        setHasOptionsMenu(true);

        setAdapter();

        // onResume calls refresh(false) again right after this, so the first display issues two
        // non-forced refreshes; subclasses decide what a non-forced refresh skips.
        refresh(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalvono.dsvideo.REFRESH_VIDEO_LIST".equals(intent.getAction())) {
                // Broadcast refreshes are forced, unlike the lifecycle ones.
                refresh(true);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        refresh(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_search) {
            onSearchClick();
        }

        return super.onOptionsItemSelected(item);
    }

    //====================================
    //init basic list
    //====================================

    public abstract void setAdapter();

    //====================================
    //refresh
    //====================================

    @Override
    public abstract void refresh(boolean isForce);

    //====================================
    //search
    //====================================

    public void onSearchClick() {
        // The result is one of two values. A reported maximum below 2 becomes 1 and opens the
        // keyword dialog; 2 or more, for example 3, becomes 2 and opens SearchActivity. An
        // IOException keeps the default of 1.
        int versionMax = 1;
        try {
            versionMax = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            if (versionMax < 2) {
                versionMax = 1;
            } else {
                versionMax = 2;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (versionMax == 1) {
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
     * pop up the dialog
     * When search, use this method
     */
    public void popUpSearchDialog() {

        Common.getInputDialog(getBasicActivity(), R.string.search_title, new Common.OnInputConfirmListener() {

            @Override
            public void onInputConfirm(EditText editText) {
                // Leading and trailing spaces are trimmed, and a keyword that ends up empty closes
                // the dialog without searching.
                String keyWord = editText.getText().toString().trim();
                if (TextUtils.isEmpty(keyWord)) {
                    return;
                }
                onQueryTextSubmit(keyWord);
            }
        }).show();
    }

    // please override this if necessary
    public void onQueryTextSubmit(String query) {
        // Opens SearchResultActivity with the library type, the library id and the query.
        // getLibrary must be non-null here.
        Intent intent = new Intent(getBasicActivity(), SearchResultActivity.class);
        intent.putExtra("type", getLibrary().getType());
        intent.putExtra("library_id", getLibrary().getId());
        intent.putExtra("query", query);
        startActivity(intent);
    }

    //====================================
    //Utils
    //====================================

    public void setupEmptyView(List<?> list) {
        // Example: an empty list hides the loading child of the empty view and shows the empty
        // child. A null list, meaning nothing is loaded yet, or a non-empty list shows loading
        // instead. It does nothing when there is no list view or the list view has no empty view.
        if (mAbsListView != null) {
            View emptyView = mAbsListView.getEmptyView();
            if (emptyView != null) {
                if (list != null && list.size() == 0) {
                    emptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                    emptyView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    emptyView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    emptyView.findViewById(R.id.empty).setVisibility(View.GONE);
                }
            }
        }
    }

    //====================================
    //get & set
    //====================================

    public void setLibrary(LibraryListVo.Library library) {
        mLibrary = library;
    }

    public LibraryListVo.Library getLibrary() {
        return mLibrary;
    }

    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    public void setAbsListView(AbsListView absListView) {
        mAbsListView = absListView;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
