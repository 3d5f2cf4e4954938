/*
 * Shows a server-side video list and lets the user refine it, open items, load more pages and run
 * per-item quick actions. A refresh clears the list, asks mVideoListLoader to reload, then
 * installs the returned videos through setVideoList and restores the saved scroll position.
 * Scrolling to the bottom or selecting the last row asks the loader for another page and hands it
 * to addVideoList. The nested adapter serves mVideoList to the view and keeps mOriginVideoList as
 * the unfiltered source for its title filter. The Movie API version read in onCreate decides
 * whether filter, sort and watched actions appear.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.zalvono.dsvideo.filter.FilterFragment;
import com.zalvono.dsvideo.loader.AllVideoListLoader;
import com.zalvono.dsvideo.loader.CollectionVideoListLoader;
import com.zalvono.dsvideo.loader.OnVideoListLoadListener;
import com.zalvono.dsvideo.loader.VideoListLoader;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV1;
import com.zalvono.dsvideo.loader.VideoSearchLoaderV2;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.tvshow.TVShowActivity;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class VideoListFragment extends ContentListFragment {
    public static final String TAG = "VideoListFragment";

    /**
     * Fragment-side copy of the current list; it is null between the start of a refresh and its
     * result, and isLastRow reads its size.
     */
    protected List<VideoItem> mVideoList;
    
    /**
     * Passed to both detail activities as "has_filter"; nothing in this class sets it to true.
     */
    protected boolean mHasFilter = false;
    /**
     * Null outside a collection; it decides the search path and is forwarded in search and detail
     * intents.
     */
    protected String mCollectionId;

    /**
     * The page kind is inferred from this loader's class, so it must be non-null by
     * onActivityCreated, which uses it without a check.
     */
    protected VideoListLoader mVideoListLoader;

    protected VideoListAdapter mAdapter;
    protected boolean mIsSmartCollection;
    
    /**
     * Holds 1 or 2 only; the server's reported maximum is clamped to these two values.
     */
    protected int mVideoApiVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Example: a reported maximum of 3 gives 2, a maximum of 1 gives 1, and an IOException
            // falls back to 1.
            int mMaxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            mVideoApiVersion = mMaxVersion < 2 ? 1 : 2;
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fast scroll is turned on only when the loader reports that it loads a large set.
        getAbsListView().setFastScrollEnabled(mVideoListLoader.loadALot());        
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Search-result loaders get no list menu, leaving only the items the parent class adds.
        if (!(mVideoListLoader instanceof VideoSearchLoaderV1) && !(mVideoListLoader instanceof VideoSearchLoaderV2)) {
            inflater.inflate(R.menu.video_list, menu);

            MenuItem sortItem = menu.findItem(R.id.menu_sort_options);
            sortItem.setVisible(isShowSort());

            MenuItem filterItem = menu.findItem(R.id.menu_filter);
            filterItem.setVisible(isShowFilter());
            // The icon switches to its active variant whenever the library's stored filter has any
            // condition set.
            if (getLibrary().getFilterData().hasAnyCondition()) {
                filterItem.setIcon(R.drawable.tool_filter_action);
            } else {
                filterItem.setIcon(R.drawable.tool_filter);
            }

            MenuItem searchItem = menu.findItem(R.id.menu_search);

            if (mIsSmartCollection) {
                searchItem.setVisible(false);
            }

            // On large screens filter and navigation are pinned to the action bar; navigation may
            // not be in the menu, hence the null check.
            if (mIsLargeScreen) {
                MenuItemCompat.setShowAsAction(filterItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                MenuItem item = menu.findItem(R.id.menu_navigation);
                if (item != null) {
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // Passing true makes the loader reload everything rather than only what it thinks is
            // needed.
            refresh(true);
            break;
        case R.id.menu_filter:
            if (isShowFilter()) {
                showFilterFragment();
            }
            break;
        }
        // Falls through to the parent for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void searchV2() {
        // Outside a collection the parent's search runs; inside one a popup dialog is used, and
        // the submitted query carries the collection id.
        if (mCollectionId == null) {
            super.searchV2();
        } else {
            popUpSearchDialog();
        }
    }

    @Override
    public void onQueryTextSubmit(String query) {
        // The query is handed to SearchResultActivity along with library type and id;
        // collection_id is null when not in a collection.
        final Intent intent = new Intent(getBasicActivity(), SearchResultActivity.class);
        intent.putExtra("type", getLibrary().getType());
        intent.putExtra("library_id", getLibrary().getId());
        intent.putExtra("query", query);
        intent.putExtra("collection_id", mCollectionId);
        startActivity(intent);
    }

    private void showFilterFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("library_id", getLibrary().getId());
        bundle.putString("type", getLibrary().getType());

        // The dialog receives the library's current filter data so it opens with the active
        // conditions.
        FilterFragment.newInstance(bundle, getLibrary().getFilterData())
        .show(getFragmentManager(), "FilterFragment");
    }

    /**
     * Passing null clears both the fragment list and the adapter, and the empty view is updated
     * from the new value either way.
     */
    public void setVideoList(List<VideoItem> videoList) {
        mVideoList = videoList;

        // The adapter's setVideoList also resets its filter source, so any active title filter is
        // discarded here.
        if (mAdapter != null) {
            mAdapter.setVideoList(videoList);
            mAdapter.notifyDataSetChanged();
        }

        setupEmptyView(mVideoList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                
        VideoItem item = (VideoItem) mAdapter.getItem(position);
        Common.VideoType type;
        // A per-item type wins over the library default; valueOf throws IllegalArgumentException
        // for a string that is not a VideoType name, e.g. "tvshow" becomes TVSHOW but an unknown
        // word fails.
        if (item.getType() == null) {
            type = getLibrary().getVideoType();
        } else {
            type = Common.VideoType.valueOf(item.getType().toUpperCase(Locale.ENGLISH));
        }

        // TV shows open TVShowActivity with the mapper id; every other type opens
        // VideoInfoActivity with the clicked position and collection id.
        if (type == Common.VideoType.TVSHOW) {
            Intent intent = new Intent(getActivity(), TVShowActivity.class);

            intent.putExtra("library_id", getLibrary().getId());
            intent.putExtra("id", item.getId());
            intent.putExtra("mapper_id", item.getMapperId());
            intent.putExtra("type", type.toString());
            intent.putExtra("has_filter", mHasFilter);
            intent.putExtra("key_has_backdrop", item.hasBackDrop());

            if(item.getAdditional() != null){
                intent.putExtra("key_post_mtime", item.getAdditional().getPosterMtime());
            }

            startActivity(intent);
        } else {

            Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("type", type.toString());
            intent.putExtra("position", position);
            intent.putExtra("date", item.getDate());
            intent.putExtra("collection_id", mCollectionId);
            intent.putExtra("has_filter", mHasFilter);

            intent.putExtra("key_has_backdrop", item.hasBackDrop());
            if(item.getAdditional() != null){
                intent.putExtra("key_post_mtime", item.getAdditional().getPosterMtime());
            }

            // Started for a result, so any reply returns to onActivityResult with request code 4.
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void refresh(boolean forceLoadAll) {
        // Without a loader there is nothing to reload and the list is left untouched.
        if (mVideoListLoader == null) {
            return;
        }

        // The first refresh only marks the list as initialised; later ones save the scroll state
        // so the reloaded list can return to the same place.
        if (mIsListViewInit) {
            mListViewState = getAbsListView().onSaveInstanceState();
        } else {
            mIsListViewInit = true;
        }

        // The list is cleared before the request, so the empty state shows while loading.
        setVideoList(null);

        mVideoListLoader.refresh(forceLoadAll, new OnVideoListLoadListener() {

            @Override
            public void onVideoListLoaded(VideoItems videoItems) {
                List<VideoItem> videoList = videoItems.getVideos();
                setVideoList(videoList);

                // The state may come from an earlier refresh, since the first refresh does not
                // overwrite it.
                if (mListViewState != null) {
                    getAbsListView().onRestoreInstanceState(mListViewState);
                }
            }

            @Override
            public void onGetError(final int error) {
                showError(ErrorCode.getErrStrWithCode(error), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only for error code 105 does dismissing the dialog open the
                                // login page; other codes just close it.
                                if(error == 105){
                                    Utils.showLoginPage(VideoListFragment.this.getContext());
                                }
                            }
                        });

                // A failed reload leaves an empty list rather than stale items.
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
     * Filtering is offered only on the all-videos page and only with Movie API version 1.
     */
    private boolean isShowFilter() {
        return isAllVideoPage() && mVideoApiVersion == 1;
    }

    /**
     * Probes the Collection API on every call. Example: all-videos page with Movie version 2 gives
     * true; collection page whose server maximum is 1 gives false; any other loader gives false.
     */
    private boolean isShowSort() {
        boolean showSort = false;
        int mCollectionVersion;
        try {
            int mCollectionMaxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Collection");
            mCollectionVersion = mCollectionMaxVersion < 2 ? 1 : 2;
        } catch (IOException e) {
            mCollectionVersion = 1;
            e.printStackTrace();
        }
        
        if((isAllVideoPage() && mVideoApiVersion >= 2) ||
                (isCollectionPage() && mCollectionVersion >= 2)){
            showSort = true;
        }
        return showSort;
    }

    /**
     * In this class paged results are not stored anywhere; the load-more callback still notifies
     * the adapter afterwards.
     */
    public void addVideoList(List<VideoItem> videoList){
        // no-op by default
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Selecting the last row, for example by keypad navigation, triggers paging just like
        // scrolling to the end.
        if (isLastRow(position)) {
            LoadMoreIfNecessary();
        } 
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * mVideoList must be non-null here; it is null while a refresh is in flight.
     */
    protected boolean isLastRow(int position) {
        return position == mVideoList.size() - 1;
    }

    private void LoadMoreIfNecessary() {
        // Skips the request when the loader says nothing remains or a load is already running, so
        // repeated scroll events do not stack requests.
        if (mVideoListLoader.needLoadMore() && !mVideoListLoader.isLoading()) {
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mVideoListLoader.loadMore(new OnVideoListLoadListener() {

                @Override
                public void onVideoListLoaded(VideoItems videoItems) {
                    List<VideoItem> videoList = videoItems.getVideos();
                    // The new page goes through addVideoList, so how it is merged depends on that
                    // method.
                    addVideoList(videoList);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onGetError(final int error) {
                    // A failed page shows the error but keeps the items already shown.
                    showError(ErrorCode.getErrStrWithCode(error),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(error == 105){
                                        Utils.showLoginPage(VideoListFragment.this.getContext());
                                    }
                                }
                            });
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Only fires once scrolling stops with the final row visible: with 50 rows, a last
            // visible position of 49 loads more, 48 does not.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                LoadMoreIfNecessary();
            }
        }
    }

    /**
     * getCount and getItem serve mVideoList; mOriginVideoList is the unfiltered source read by the
     * filter.
     */
    public abstract static class VideoListAdapter extends BaseAdapter implements Filterable {
        /**
         * Menu item ids for the quick-action popup, matched in its click listener.
         */
        private static final int ACTION_PLAY = 1;
        private static final int ACTION_DELETE = 2;
        private static final int ACTION_SET_WATCHED = 3;
        private static final int ACTION_SET_UNWATCHED = 4;

        protected VideoListFragment mFragment;
        protected List<VideoItem> mVideoList;
        protected List<VideoItem> mOriginVideoList;
        protected Context mContext;
        protected Common.VideoType mVideoType;
        private String mCollectionId;
        private boolean mIsSmartCollection;
        protected Filter mFilter;

        /**
         * The list is stored by reference and shared with mOriginVideoList until a filter result
         * replaces mVideoList.
         */
        public VideoListAdapter(Context context, Common.VideoType type, List<VideoItem> videoList, String collectionId, boolean isSmartCollection) {
            mContext = context;
            mVideoList = videoList;
            mOriginVideoList = mVideoList;
            mVideoType = type;
            mCollectionId = collectionId;
            mIsSmartCollection = isSmartCollection;
        }

        public void setFragment(VideoListFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which is how the fragment's cleared state shows as
            // empty.
            if (mVideoList != null) {
                return mVideoList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (mVideoList != null) {
                return mVideoList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list or filter
            // changes.
            return position;
        }

        /**
         * Both references are pointed at the same new list, dropping any filtered view.
         */
        public void setVideoList(List<VideoItem> videoList) {
            mVideoList = videoList;
            mOriginVideoList = mVideoList;
            this.notifyDataSetChanged();
        }

        /**
         * While no filter has run, mVideoList and mOriginVideoList are the same object, so
         * appended items also reach the filter's source. After filtering, mVideoList is a separate
         * copy, so the items are appended to both lists.
         */
        public void addVideoList(List<VideoItem> videoList) {
            // When the list is null nothing is appended and the page is lost.
            if (mVideoList != null) {
                mVideoList.addAll(videoList);
                if (mOriginVideoList != mVideoList) {
                    mOriginVideoList.addAll(videoList);
                }
                this.notifyDataSetChanged();
            }
        }

        public String getCollectionId() {
            return mCollectionId;
        }

        public interface OnSetWatchRatioListener {
            void onSetWatchRatio(boolean isWatched);
        }

        /**
         * Builds the quick-action popup: play is always present; delete only for a non-smart
         * collection; watched actions need Movie API 2 and watch data. Ratio 0 offers only set
         * watched, 0.5 offers both, 1 offers only set unwatched, and values outside 0 to 1 offer
         * neither.
         */
        protected PopupMenu getQuickAction(final VideoItem video, View anchorView,
                final OnSetWatchRatioListener listener) {

            final PopupMenu popupMenu = new PopupMenu(mContext, anchorView);
            Menu menu = popupMenu.getMenu();

            menu.add(Menu.NONE, ACTION_PLAY, 0, R.string.play);

            if (mVideoType == Common.VideoType.COLLECTION && !mIsSmartCollection) {
                menu.add(Menu.NONE, ACTION_DELETE, 0, R.string.delete);
            }

            int maxVersion;
            try {
                int mMaxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
                maxVersion = mMaxVersion < 2 ? 1 : 2;
            } catch (IOException e) {
                maxVersion = 1;
                e.printStackTrace();
            }
            if (video.getAdditional() != null && maxVersion >= 2) {
                float watchRatio = video.getAdditional().getWatchRatio();
                if (0f <= watchRatio && watchRatio < 1f) {
                    menu.add(Menu.NONE, ACTION_SET_WATCHED, 0, R.string.set_watched);
                }
                if (0f < watchRatio && watchRatio <= 1f) {
                    menu.add(Menu.NONE, ACTION_SET_UNWATCHED, 0, R.string.set_unwatched);
                }
            }

            // Same resolution as in the fragment: the item's own type if present, else the
            // adapter's type; an unknown string throws.
            final Common.VideoType videoType;
            if (video.getType() == null) {
                videoType = mVideoType;
            } else {
                videoType = Common.VideoType.valueOf(video.getType().toUpperCase(Locale.ENGLISH));

            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                    case ACTION_PLAY:
                        playVideo(videoType, video.getId());
                        break;
                    case ACTION_DELETE:
                        deleteVideo(videoType, video.getId());
                        break;
                    case ACTION_SET_WATCHED:
                        setWatched(true, video, listener);

                        break;
                    case ACTION_SET_UNWATCHED:
                        setWatched(false, video, listener);
                        break;
                    }
                    // Returning false reports the click as unconsumed even after an action ran.
                    return false;
                }
            });
            return popupMenu;
        }

        /**
         * Fetches fresh info and uses the first returned item, so the reply must hold at least one
         * video; files and poster time are added only when extra data is present.
         */
        private void playVideo(final Common.VideoType videoType, String videoId) {
            ConnectionManager.getVideoInfo(videoType, videoId, new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoItems videoItems) {
                    final List<VideoItem> videoList = videoItems.getVideos();
                    final VideoItem videoItem = videoList.get(0);

                    Intent intent = new Intent(mContext, VideoInfoActivity.class);
                    intent.putExtra("video_title", videoItem.getTitle());
                    intent.putExtra("date", videoItem.getDate());
                    intent.putExtra("id", videoItem.getId());
                    intent.putExtra("type", videoType.toString());

                    if(videoItem.getAdditional() != null){
                        intent.putExtra("files", videoItem.getAdditional().getFiles());
                        intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
                    }

                    mContext.startActivity(intent);
                }

                @Override
                public void onGetError(int err) {
                    // Fetch errors appear as a short toast; certificate fingerprint errors are
                    // ignored.
                    Toast.makeText(mContext, ErrorCode.getErrStrWithCode(err), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {

                }
            });
        }

        private void deleteVideo(Common.VideoType videoType, String videoId) {
            // Deleting means removing from a collection, so without a collection id the action
            // does nothing.
            if (mCollectionId == null) {
                return;
            }


            ConnectionManager.removeFromCollection(mCollectionId, videoType.toString(), videoId,
                    new ConnectionManager.CollectionRemoveVideoListener() {

                @Override
                public void onVideoRemove() {
                    // On success a local broadcast with this action tells any registered receiver
                    // to reload; failures are silently ignored.
                    Intent intent = new Intent("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                @Override
                public void onGetError(int err) {
                            }

                @Override
                public void onCertFingerprintError(
                        CertificateFingerprintException e) {
                            }}
           );
        }

        /**
         * Shows a cancellable, indeterminate progress dialog while the request runs; cancelling
         * aborts the network task. The listener hears only success, and every outcome closes the
         * dialog.
         */
        private void setWatched(final boolean isWatched, final VideoItem video, final OnSetWatchRatioListener listener) {

            final ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setMessage(mContext.getString(R.string.loading));

            final Common.VideoType videoType;
            if (video.getType() == null) {
                videoType = mVideoType;
            } else {
                videoType = Common.VideoType.valueOf(video.getType().toUpperCase(Locale.ENGLISH));

            }


            // The task is created before the cancel listener is attached, since that listener
            // needs the task to abort it.
            final NetworkTask task = ConnectionManager.setVideoIsWatched(
                    videoType, video.getId(), isWatched,
                    new ConnectionManager.onSetVideoIsWatchedListener() {

                @Override
                public void onSetVideoWatchRatio(BaseVo vo) {
                    if (listener != null) {
                        listener.onSetWatchRatio(isWatched);
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onGetError(int code) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Only certificate errors are reported to the user; other failures just close
                    // the dialog.
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }});

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.abort();
                }
            });
            dialog.show();

        }

        @Override
        public Filter getFilter() {
            // Created lazily once and reused, so all filter calls share one instance.
            if (mFilter == null) {
                mFilter = new VideoFilter();
            }

            return mFilter;
        }

        // Matches titles that start with the query or contain a word starting with it
        private class VideoFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence str) {
                FilterResults filterResults = new FilterResults();
                if (TextUtils.isEmpty(str)) {
                    // An empty query restores a copy of the full source, so mVideoList and
                    // mOriginVideoList become different objects and addVideoList then appends to
                    // both.
                    ArrayList<VideoItem> list = new ArrayList<VideoItem>(mOriginVideoList);
                    filterResults.values = list;
                    filterResults.count = list.size();
                } else {
                    // Example: query "Star" becomes "star"; "Stardust" matches by prefix, "The
                    // Star Wars" matches through the word "star", and "Mega-star" does not,
                    // because words are split on spaces only.
                    String prefixString = str.toString().toLowerCase(Locale.ENGLISH);

                    final List<VideoItem> originList = mOriginVideoList;
                    final int count = originList.size();

                    final ArrayList<VideoItem> newList = new ArrayList<VideoItem>(count);

                    for (int i = 0; i < count; i++) {
                        final VideoItem item = originList.get(i);
                        // Every item in the source must have a non-null title.
                        final String itemName = item.getTitle().toLowerCase(Locale.ENGLISH);

                        if (itemName.startsWith(prefixString)) {
                            newList.add(item);
                        } else {
                            final String[] words = itemName.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newList.add(item);
                                    break;
                                }
                            }
                        }
                    }

                    filterResults.values = newList;
                    filterResults.count = newList.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the shown list changes; the source keeps every item, so clearing the query
                // brings them back. An empty result invalidates the view instead of just
                // refreshing it.
                mVideoList = (List<VideoItem>)results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
