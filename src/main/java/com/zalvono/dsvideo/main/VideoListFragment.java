/*
 * Lists a library's videos, an all-videos page, a collection, a recording list or search results,
 * through a loader picked by the loader_type argument. onCreate reads the server API version and
 * the arguments, then builds the loader. refresh clears the list so the loading panel appears and
 * then fills it from the loader's callback. Scrolling to the last item while idle pages in more
 * results. The adapter reads the list and reports clicks back through the VideoListProvider
 * interface. Menu items for sort, filter and search are shown or hidden from the loader kind, the
 * API versions and whether the collection is smart.
 */
package com.zalvono.dsvideo.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.SearchResultActivity;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.filter.FilterFragment;
import com.zalvono.dsvideo.loader.AllVideoListLoader;
import com.zalvono.dsvideo.loader.CollectionVideoListLoader;
import com.zalvono.dsvideo.loader.OnVideoListLoadListener;
import com.zalvono.dsvideo.loader.VideoListLoader;
import com.zalvono.dsvideo.loader.VideoLoaderFactory;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV1;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV2;
import com.zalvono.dsvideo.main.folder.SpacesItemDecoration;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.tvshow.TVShowActivity;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoListFragment extends ContentListFragment implements VideoListAdapter.VideoListProvider {
    public static final String TAG = "VideoListFragment";

    @SuppressWarnings("FieldCanBeLocal")
    private VideoListAdapter mAdapter;
    /**
     * Built once in setView; refresh, paging and the menu checks all dispatch on its runtime type.
     */
    private VideoListLoader mVideoListLoader;
    /**
     * Null means loading or failed, and an empty list means no results; setupEmptyView relies on
     * that difference.
     */
    private List<VideoItem> mVideoList;
    private String mLoaderType;
    private String mCollectionId;
    private boolean mIsSmartCollection;
    /**
     * When true, pages from loadMore are appended to mVideoList by this class, and the flag is
     * also passed on to the detail screens.
     */
    private boolean mHasFilter = false;
    /**
     * Movie API version clamped to 1 or 2 in onCreate; it decides whether the filter or the sort
     * option is shown.
     */
    private int mVideoApiVersion;


    /**
     * All values travel through the arguments bundle so they survive the fragment being recreated;
     * setView reads them back under the same keys.
     */
    public static VideoListFragment newInstance(LibraryListVo.Library library,
                                                String type, boolean hasFilter, String collectionId,
                                                boolean isSmart, String query) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();

        args.putSerializable("library", library);
        args.putString("loader_type", type);
        args.putBoolean("has_filter", hasFilter);
        args.putString("collection_id", collectionId);
        args.putBoolean("is_smart", isSmart);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but always sets has_filter, so loadMore appends pages, and always
     * clears is_smart.
     */
    public static VideoListFragment newSearchInstance(LibraryListVo.Library library, String type,
                                                      String collectionId, String query) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();

        args.putSerializable("library", library);
        args.putString("loader_type", type);
        args.putBoolean("has_filter", true);
        args.putString("collection_id", collectionId);
        args.putBoolean("is_smart", false);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }


    public VideoListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: the base onCreate fills the bundle that setView reads through getBundle.
        super.onCreate(savedInstanceState);

        int videoApiVersion = 1;
        try {
            videoApiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            videoApiVersion = videoApiVersion >= 2 ? 2 : 1;
        } catch (IOException e) {
            videoApiVersion = 1;
            e.printStackTrace();
        }
        mVideoApiVersion = videoApiVersion;

        setView();
    }

    private void setView() {
        Bundle bundle = getBundle();

        LibraryListVo.Library library = (LibraryListVo.Library) bundle.getSerializable("library");
        mLoaderType = bundle.getString("loader_type");
        String query = bundle.getString("query");
        mCollectionId = bundle.getString("collection_id");
        mIsSmartCollection = bundle.getBoolean("is_smart");
        mHasFilter = bundle.getBoolean("has_filter");
        setLibrary(library);

        mVideoListLoader = VideoLoaderFactory.getLoaderByType(mLoaderType, library, mCollectionId, query);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            // Rebuilds the layout manager so a rotation or size change picks up the new grid span;
            // list mode keeps its manager.
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, getGridSpan(context)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Search-result screens get no menu items at all from this fragment.
        if (mVideoListLoader instanceof VideoSearchLoaderV1 || mVideoListLoader instanceof VideoSearchLoaderV2) {
            return;
        }

        inflater.inflate(R.menu.video_list, menu);
        //set Sort
        menu.findItem(R.id.menu_sort_options).setVisible(isShowSort());

        //set Filter
        MenuItem filterItem = menu.findItem(R.id.menu_filter);

        filterItem.setVisible(isShowFilter());
        // The highlighted icon marks that a filter condition is active.
        if (getLibrary().getFilterData().hasAnyCondition()) {
            filterItem.setIcon(R.drawable.tool_filter_action);
        } else {
            filterItem.setIcon(R.drawable.tool_filter);
        }

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Smart collections hide search, so searchV2's collection path is reached only for
        // ordinary collections.
        if (mIsSmartCollection) {
            searchItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter && isShowFilter()) {
            showFilterFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setAdapter() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        mAdapter = new VideoListAdapter(this);
        // PREVENT stops RecyclerView from restoring saved scroll state into this adapter until the
        // policy is changed.
        if (mLoaderType.equals("COLLECTION") || mLoaderType.equals("RECORDING_BY_CHANNEL") || mLoaderType.equals("RECORDING_BY_PROGRAM")) {
            mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        }
        mRecyclerView.setAdapter(mAdapter);
        // Spacing is added here only, so each call adds a new decoration.
        if(Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            int spacingInPixels = (int) getResources().getDimension(R.dimen.thumbnail_grid_spacing);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        }

        mRecyclerView.setLayoutManager(new GridLayoutManager(context, getGridSpan(context)));
        mAdapter.setFastScroller(mFastScroller);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging is checked only when scrolling stops on the final item: with 50 items,
                // last visible position 49 equals 50 - 1 and triggers loadMoreIfNecessary.
                if(newState == RecyclerView.SCROLL_STATE_IDLE)  {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                    if (gridLayoutManager == null) {
                        return;
                    }
                    if (gridLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1) {
                        loadMoreIfNecessary();
                    }
                }
            }
        });
    }

    @Override
    public void searchV2() {
        // Inside a collection, version-2 search still uses the dialog, so the query reaches
        // onQueryTextSubmit, which attaches collection_id.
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
        // Adds the collection to the base class's extras so results can be limited to it; null
        // outside a collection.
        intent.putExtra("collection_id", mCollectionId);
        startActivity(intent);

    }

    private void showFilterFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("library_id", getLibrary().getId());
        bundle.putString("type", getLibrary().getType());
        FilterFragment fragment = FilterFragment.newInstance(bundle, getLibrary().getFilterData());
        fragment.show(getFragmentManager(), "FilterFragment");
    }

    /**
     * Single path for updating the list: it resets padding, redraws the adapter, picks the empty
     * or loading panel and stops the swipe spinner.
     */
    public void setVideoList(List<VideoItem> videoItems) {
        mVideoList = videoItems;
        setRecyclerViewPadding();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        setupEmptyView(mVideoList);
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void refresh(boolean forceUpdate) {
        if (mVideoListLoader == null) {
            return;
        }

        // Shows the loading panel before the loader answers; an early return keeps the screen
        // unchanged when no loader was built.
        setVideoList(null);
        mVideoListLoader.refresh(forceUpdate, new OnVideoListLoadListener() {
            @Override
            public void onVideoListLoaded(VideoItems items) {
                List<VideoItem> videoList = items.getVideos();
                setVideoList(videoList);
            }

            @Override
            public void onGetError(int code) {
                // The dialog's click handler sends the user to login only for error 105, which is
                // session expiry; other codes only close the dialog.
                showError(ErrorCode.getErrStrWithCode(code), (dialog, which) -> {
                    // 105: session expired, ask for login again
                    if (code == 105) {
                        Utils.showLoginPage(getContext());
                    }
                });
                // Sets the list back to null after the error dialog, which leaves the loading
                // panel showing instead of the empty panel.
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

    private boolean isShowFilter() {
        return isAllVideoPage() && mVideoApiVersion == 1; // Show filter when api version is 1
    }

    /**
     * Sort is offered on the all-videos page when the movie API is at least 2, or on a collection
     * page when the collection API is at least 2; a failed version lookup counts as 1.
     */
    private boolean isShowSort() {
        int collectionApiVersion;
        try {
            collectionApiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Collection");
            collectionApiVersion = collectionApiVersion >= 2 ? 2 : 1;
        } catch (IOException e) {
            collectionApiVersion = 1;
            e.printStackTrace();
        }
        return (isAllVideoPage() && mVideoApiVersion >= 2) || (isCollectionPage() && collectionApiVersion >= 2);
    }

    private void loadMoreIfNecessary() {
        // The isLoading check stops repeated idle scroll events at the end of the list from
        // starting overlapping page requests.
        if (mVideoListLoader.needLoadMore() && !mVideoListLoader.isLoading()) {
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mVideoListLoader.loadMore(new OnVideoListLoadListener() {
                @Override
                public void onVideoListLoaded(VideoItems videoItems) {
                    // New items are appended here only when mHasFilter is set; otherwise the
                    // callback only notifies the adapter.
                    if(mHasFilter && mVideoList != null && videoItems.getVideos() != null) {
                        mVideoList.addAll(videoItems.getVideos());
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onGetError(int code) {
                    showError(ErrorCode.getErrStrWithCode(code), (dialog, which) -> {
                        if (code == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    });
                }
            });
        }
    }

    @Override
    public List<VideoItem> getVideoItemList() {
        // Returns a new empty list while loading so the adapter never sees null; it is not stored.
        return mVideoList == null ? new ArrayList<>() : mVideoList;
    }

    @Override
    public Common.VideoType getVideoType() {
        return getLibrary().getVideoType();
    }

    @Override
    public String getCollectionId() {
        return mCollectionId;
    }

    @Override
    public boolean isSmartCollection() {
        return mIsSmartCollection;
    }

    @Override
    public void onItemClicked(int position) {
        // Ignores positions past the end of the current list, for example a click that arrives
        // after a refresh shrank it.
        if (position >= mVideoList.size()) {
            return;
        }
        VideoItem videoItem = mVideoList.get(position);
        Intent intent;

        Common.VideoType videoType;
        if (videoItem.getType() == null) {
            videoType = getLibrary().getVideoType();
        } else {
            // Uppercases in English so item types such as "movie" match the enum constant names
            // regardless of the device locale; a type with no matching constant makes valueOf
            // throw.
            videoType = Common.VideoType.valueOf(videoItem.getType().toUpperCase(Locale.ENGLISH));
        }

        // TV shows open their own screen with library and mapper ids; every other type opens the
        // info screen for a result, carrying its list position and collection.
        if (videoType == Common.VideoType.TVSHOW) {
            intent = new Intent(getActivity(), TVShowActivity.class);
            intent.putExtra("library_id", getLibrary().getId());
            intent.putExtra("id", videoItem.getId());
            intent.putExtra("mapper_id", videoItem.getMapperId());
            intent.putExtra("type", videoType.toString());
            intent.putExtra("has_filter", mHasFilter);
            intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
            if (videoItem.getAdditional() != null) {
                intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
            }
            startActivity(intent);
        } else {
            intent = new Intent(getActivity(), VideoInfoActivity.class);
            intent.putExtra("id", videoItem.getId());
            intent.putExtra("type", videoType.toString());
            intent.putExtra("position", position);
            intent.putExtra("date", videoItem.getDate());
            intent.putExtra("collection_id", mCollectionId);
            intent.putExtra("has_filter", mHasFilter);
            intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
            if (videoItem.getAdditional() != null) {
                intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
            }
            startActivityForResult(intent, 4);
        }
    }

}
