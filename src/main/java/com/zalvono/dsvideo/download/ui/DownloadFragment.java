/*
 * Shows the download records stored under the content provider's download URI in a grid
 * RecyclerView. A CursorLoader is started in onResume and destroyed in onPause, so the list
 * refreshes only while the fragment is visible. Each non-empty load rebuilds the item list, which
 * the adapter reads back through getDownloadItemList, and switches between the list and the empty
 * view. The query parts and the login flag come from the fragment arguments.
 */
package com.zalvono.dsvideo.download.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.item.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, DownloadAdapter.DownloadProvider {
    public static final String KEY_IS_LOGIN = "is_login";

    /**
     * onCreate reads these arguments by the same literal strings, so each key and its string must
     * stay equal.
     */
    public static final String KEY_PROJECTION = "projection";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_ARGS = "selectionArgs";
    public static final String KEY_SORT_ORDER = "sortOrder";

    public static final String TAG = "DownloadFragment";

    /**
     * Only one loader exists per fragment; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_ID = 1;
    private DownloadAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * Null until the first non-empty load, then replaced on each non-empty load; an empty load
     * keeps the previous list.
     */
    private ArrayList<DownloadItem> mDownloadItems;
    protected boolean isLogin;

    /**
     * When left null, the query returns every column and every row in the provider's default
     * order.
     */
    private String[] projection = null;
    private String selection = null;
    private String[] selectionArgs = null;
    private String sortOrder = null;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            projection = args.getStringArray("projection");
            selection = args.getString("selection");
            selectionArgs = args.getStringArray("selectionArgs");
            sortOrder = args.getString("sortOrder");
            isLogin = args.getBoolean(KEY_IS_LOGIN, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.download_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);
        // Clearing the adapter makes the next load attach a new adapter and layout manager to this
        // freshly inflated RecyclerView, which would otherwise stay without them.
        mAdapter = null;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set menu to fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause destroys the loader, each resume runs a fresh query through
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader stops cursor updates while the fragment is not visible.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
    }

    public boolean isLogin() {
        return isLogin;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int groupId, Bundle args) {
        switch (groupId) {
            case LOADER_ID:
                return new CursorLoader(getActivity(), DownloadContentProvider.FILES_DOWNLOAD_URI, projection, selection, selectionArgs, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Context context = getContext();
        // A load can finish after the fragment has detached, and then the views are left
        // untouched.
        if (context == null) {
            return;
        }

        // The setup runs once per list view, on its first load, so the divider is added only once.
        if (mAdapter == null) {
            mAdapter = new DownloadAdapter(context, this, isLogin);
            mRecyclerView.setAdapter(mAdapter);

            // The column count comes from resources, so a value of 2 lays out two items per row.
            int counts = getResources().getInteger(R.integer.download_list_row_count);
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, counts));

            // add divider on non-large screens
            final boolean isLargeScreen = getResources().getBoolean(R.bool.large_screen);
            if (!isLargeScreen) {
                RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                mRecyclerView.addItemDecoration(itemDecoration);
            }
        }

        // moveToFirst is false for a null or empty cursor, and then the empty view is shown.
        if (cursor != null && cursor.moveToFirst()) {
            mDownloadItems = new ArrayList<>();
            do {
                DownloadItem item = DownloadItem.fromCursor(cursor, cursor.getPosition());
                mDownloadItems.add(item);
            } while (cursor.moveToNext());
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // This runs in both branches, so the adapter always reads getDownloadItemList again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is null if the loader is reset before any load has finished.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<DownloadItem> getDownloadItemList() {
        return mDownloadItems;
    }
}
