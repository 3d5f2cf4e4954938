/*
 * Abstract base for fragments that show a library's content in a RecyclerView. onActivityCreated
 * enables the options menu and calls the subclass's setAdapter, but it does not load data. Loading
 * happens through refresh(false) in every onResume, and through refresh(true) when a local
 * REFRESH_VIDEO_LIST broadcast arrives while the fragment is started. Search picks a keyword
 * dialog or SearchActivity from the server's maximum Movie API version, and setupEmptyView
 * switches between the loading, error and main views.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.io.IOException;
import java.util.List;

public abstract class ContentRecyclerFragment extends BasicFragment implements OnRecyclerViewItemClickListener, Refreshable {
    
    private LocalBroadcastManager mBroadcastManager;
    
    /**
     * Stored for subclasses through setRecyclerView and getRecyclerView; this class attaches
     * nothing to it.
     */
    private RecyclerView mRecyclerView;
    
    protected boolean mIsLargeScreen;
    
    /**
     * Never null after onCreate: it falls back to an empty Bundle when the fragment has no
     * arguments.
     */
    private Bundle mBundle;
    
    private LibraryListVo.Library mLibrary;
    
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
        
        setHasOptionsMenu(true);
        
        // No refresh here; the first load comes from onResume, which runs after this.
        setAdapter();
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
                // Broadcast refreshes are forced, unlike the one in onResume.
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
        // A reported maximum below 2 becomes 1 and opens the keyword dialog; 2 or more, for
        // example 4, becomes 2 and opens SearchActivity. An IOException keeps the default of 1.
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
    
    /**
     * Dereferences mLibrary, so setLibrary must have been called before a search.
     */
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
                // A keyword that is empty after trimming closes the dialog without searching.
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
        Intent intent = new Intent(getBasicActivity(), SearchResultActivity.class);
        intent.putExtra("type", getLibrary().getType());
        intent.putExtra("library_id", getLibrary().getId());
        intent.putExtra("query", query);
        startActivity(intent);
    }
    
    //====================================
    //Utils
    //====================================
    
    /**
     * Based on the content list to show loading view, error view or main view.
     *
     * @param list The adapter list.
     */
    public void setupEmptyView(List<?> list) {
        // Example: null shows the loading view, an empty list shows the error view, and a list
        // with at least one item shows the main view.
        if (null == list) {
            showLoadingView();
        } else if (list.size() == 0) {
            showErrorView();
        } else {
            showMainView();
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
    
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }
    
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }
    
    public Bundle getBundle() {
        return mBundle;
    }
    
}
