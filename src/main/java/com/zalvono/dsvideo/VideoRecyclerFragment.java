/*
 * Base for recycler screens that list videos. Subclasses supply mVideoListLoader and can set a
 * collection id and a smart collection flag. refresh clears the list, asks the loader, and passes
 * the result (or null on error) through setVideoList, which updates the adapter and the empty
 * view. Which menu items appear depends on the loader type and on the movie and collection API
 * versions reported by the server. Clicking a video opens either a TV show screen or a video info
 * screen.
 */
package com.zalvono.dsvideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvono.dsvideo.filter.FilterFragment;
import com.zalvono.dsvideo.loader.AllVideoListLoader;
import com.zalvono.dsvideo.loader.CollectionVideoListLoader;
import com.zalvono.dsvideo.loader.OnVideoListLoadListener;
import com.zalvono.dsvideo.loader.VideoListLoader;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV1;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV2;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.tvshow.TVShowActivity;
import com.zalvono.dsvideo.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class VideoRecyclerFragment extends ContentRecyclerFragment {
    public static final String TAG = "VideoRecyclerFragment";

    /**
     * Last list given to setVideoList; it is null while a refresh is loading and after an error.
     */
    protected List<VideoItem> mVideoList;
    protected VideoRecyclerViewAdapter mAdapter;
    /**
     * Passed to both detail screens as "has_filter".
     */
    protected boolean mHasFilter = false;
    /**
     * Null when the list is not inside a collection; when set, search uses a dialog and the id is
     * forwarded to search results and video info.
     */
    protected String mCollectionId;
    protected boolean mIsSmartCollection;
    protected VideoListLoader mVideoListLoader;
    protected int mVideoApiVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Movie API version; a failure counts as 1, which allows the filter on the all-videos
            // page and blocks sorting there.
            mVideoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie") < 2)? 1 : 2;
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Search result lists get no video_list menu at all.
        if (mVideoListLoader instanceof VideoSearchLoaderV1) {
            return;
        } else if (mVideoListLoader instanceof VideoSearchLoaderV2) {
            return;
        } else {
            inflater.inflate(R.menu.video_list, menu);
            menu.findItem(R.id.menu_sort_options).setVisible(isShowSort());
            MenuItem mFilterItem = menu.findItem(R.id.menu_filter);
            mFilterItem.setVisible(isShowFilter());
            // The filter icon switches to its action variant when the library's filter data holds
            // any condition.
            if (getLibrary().getFilterData().hasAnyCondition())
                mFilterItem.setIcon(R.drawable.tool_filter_action);
            else
                mFilterItem.setIcon(R.drawable.tool_filter);
            MenuItem mSearchItem = menu.findItem(R.id.menu_search);
            if (mIsSmartCollection) {
                mSearchItem.setVisible(false);
            }
            // On large screens filter and navigation stay in the action bar; the navigation item
            // may be missing from the menu, so it is null-checked.
            if (mIsLargeScreen) {
                MenuItemCompat.setShowAsAction(mFilterItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem mNavigationItem = menu.findItem(R.id.menu_navigation);
                if (mNavigationItem != null)
                    MenuItemCompat.setShowAsAction(mNavigationItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_filter:
                if (isShowFilter()) {
                    showFilterFragment();
                }
                break;
            case R.id.menu_refresh:
                refresh(true);
                break;
        }
        // Every item, including filter and refresh, is also passed to the superclass, and its
        // return value is the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void searchV2() {
        // Outside a collection the superclass search runs; inside one, popUpSearchDialog is used
        // instead.
        if (mCollectionId == null) {
            super.searchV2();
        } else {
            popUpSearchDialog();
        }
    }

    @Override
    public void onQueryTextSubmit(String query) {
        Intent intent = new Intent(getBasicActivity(), SearchResultActivity.class);
        intent.putExtra("type", getLibrary().getType());
        intent.putExtra("library_id", getLibrary().getId());
        intent.putExtra("query", query);
        // collection_id is null when the list is not inside a collection.
        intent.putExtra("collection_id", mCollectionId);
        startActivity(intent);
    }

    private void showFilterFragment() {
        Bundle args = new Bundle();
        args.putString("library_id", getLibrary().getId());
        args.putString("type", getLibrary().getType());
        FilterFragment fragment = FilterFragment.newInstance(args, getLibrary().getFilterData());
        fragment.show(getFragmentManager(), "FilterFragment");
    }


    /**
     * Set Video list to adapter
     */
    public void setVideoList(List<VideoItem> videoList) {
        // The list is stored even before the adapter exists, and the empty view is set up for
        // every value including null.
        mVideoList = videoList;
        if (mAdapter != null) {
            mAdapter.setVideoList(videoList);
            mAdapter.notifyDataSetChanged();
        }

        setupEmptyView(videoList);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, Object item) {
        if (item instanceof VideoItem) {
            final VideoItem videoItem = (VideoItem) item;
            Common.VideoType type;
            // The item's own type wins when present. It is upper-cased in the English locale so
            // valueOf matches enum names whatever the device locale; valueOf throws
            // IllegalArgumentException for a string matching no constant.
            if (videoItem.getType() == null)
                type = getLibrary().getVideoType();
            else
                type = Common.VideoType.valueOf(videoItem.getType().toUpperCase(Locale.ENGLISH));
            // TV shows open their own screen with library and mapper ids. Other types open the
            // info screen for a result, with request code 4 and the clicked adapter position.
            if (type == Common.VideoType.TVSHOW) {
                Intent intent = new Intent(getActivity(), TVShowActivity.class);
                intent.putExtra("library_id", getLibrary().getId());
                intent.putExtra("id", videoItem.getId());
                intent.putExtra("mapper_id", videoItem.getMapperId());
                intent.putExtra("type", type.toString());
                intent.putExtra("has_filter", mHasFilter);
                intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
                intent.putExtra("id", videoItem.getId());
                intent.putExtra("type", type.toString());
                intent.putExtra("position", holder.getAdapterPosition());
                intent.putExtra("date", videoItem.getDate());
                intent.putExtra("collection_id", mCollectionId);
                intent.putExtra("has_filter", mHasFilter);
                intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
                startActivityForResult(intent, 4);
            }
        }
    }


    /**
     * Request Video list and set to adapter
     */
    @Override
    public void refresh(final boolean clearCache) {
        // Without a loader nothing happens and the current list is left as it is.
        if (mVideoListLoader == null) {
            return;
        }

        // Clearing first shows the empty state while the request runs.
        setVideoList(null);
        mVideoListLoader.refresh(clearCache, new OnVideoListLoadListener() {
            @Override
            public void onVideoListLoaded(VideoItems videoItems) {
                List<VideoItem> videoList = videoItems.getVideos();
                setVideoList(videoList);
            }

            @Override
            public void onGetError(final int errorCode) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // session timeout
                        if (errorCode == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                };
                // The dialog's button leads to the login page only for code 105; the list is
                // cleared after an error either way.
                showError(ErrorCode.getErrStrWithCode(errorCode), listener);
                setVideoList(null);
            }
        });
    }

    private boolean isCollectionPage() {
        return mVideoListLoader instanceof CollectionVideoListLoader;
    }

    private boolean isAllVideoPage() {
        return mVideoListLoader instanceof AllVideoListLoader;
    }

    /**
     * The filter is offered only on the all-videos page when the movie API is version 1.
     */
    private boolean isShowFilter() {
        if (isAllVideoPage() && mVideoApiVersion == 1)
            return true;

        return false;
    }

    /**
     * Queries the collection API on every call, even on non-collection pages, and an IOException
     * counts as version 1. Example: an all-videos page with movie API 2 returns true, while a
     * collection page with collection API 1 returns false.
     */
    private boolean isShowSort() {
        int collectionApiVersion;

        try {
            collectionApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Collection") < 2)? 1 : 2;
        } catch (IOException e) {
            collectionApiVersion = 1;
            e.printStackTrace();
        }

        if (isAllVideoPage() && mVideoApiVersion >= 2)
            return true;

        if (isCollectionPage() && collectionApiVersion >= 2)
            return true;

        return false;
    }
}
