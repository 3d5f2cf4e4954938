/*
 * Builds a home screen of horizontal rows, one per visible library, each filled with that
 * library's first videos, while the title shows the current time. onCreate calls refresh, which
 * picks loadHomeLibraries or loadCustomLibraries by Utils.supportLibraryV2; both end in
 * onLoadHomeLibraries, which adds an empty row per library and fills it from the per-library cache
 * or from a loadVideos request, and onLoadLibraryVideos either fills the row or removes it. mTask
 * holds the one library-list request and mVideoTasks the per-row requests, and onDestroy aborts
 * both. Clicking a card opens a details screen, and selecting one swaps the backdrop.
 */
package com.zalvono.dsvideo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.leanback.app.CustomRowsFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.LibraryListVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomePageRowsFragment extends CustomRowsFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    private WebApiConnectionManager mCM;
    private CacheManager mCacheManager;
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * The single outstanding library-list request; each loader aborts the previous one before
     * replacing it, and onDestroy aborts the last.
     */
    private NetworkTask<Void, Void, LibraryListVo> mTask;
    private BackgroundHelper mBackgroundHelper;
    /**
     * Backdrop of the last selected card, kept so onResume can reload it after the fragment comes
     * back.
     */
    private String mBackgroundURI;
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);
    /**
     * One adapter per row, rebuilt by every onLoadHomeLibraries call; it stays null until the
     * first library list arrives, which notifyDataChanged checks for.
     */
    private List<HomePageVideoAdapter> mVideoAdapters;
    /**
     * Per-row video requests, kept so cancelAllVideoTasks can abort them together before a rebuild
     * or on destroy.
     */
    private List<NetworkTask> mVideoTasks = Collections.synchronizedList(new ArrayList<NetworkTask>());
    /**
     * Reacts to local "action_update_view" broadcasts by rebinding every card in place, without
     * fetching anything again.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            notifyDataChanged();
        }
    };
    /**
     * 24-hour clock text, for example 9:05 PM formats as "21:05"; Locale.US fixes the digits
     * regardless of device locale.
     */
    private final SimpleDateFormat mSDF = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * ACTION_TIME_TICK arrives once a minute, and only while registered between onResume and
     * onPause, so the clock title stops updating when paused.
     */
    private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                setTitle(mSDF.format(new Date()));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCM = WebApiConnectionManager.getInstance();
        mCacheManager = CacheManager.getInstance();

        // Setup fragment
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mBackgroundHelper = new BackgroundHelper(this);
        setAdapter(mRowsAdapter);
        // Hides the host's title view when the fragment is created; the clock title is set later,
        // in onResume.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);

        // Passing false keeps cached libraries and video lists, so recreating the fragment reuses
        // them instead of going to the network.
        refresh(false);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // override title style
        TextView titleTV = getTitleHelper().getTitleView().getTextView();
        // getDimensionPixelSize already returns pixels, so the size is passed as COMPLEX_UNIT_PX
        // to avoid scaling it a second time.
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_browse_title_text_size));
        titleTV.setTextColor(getResources().getColor(R.color.home_browse_title_color));
        titleTV.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the backdrop of the card selected before the pause.
        if (mBackgroundURI != null) {
            mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
        }
        // Broadcasts sent while paused were missed because the receiver is unregistered in
        // onPause, so every row is rebound here.
        notifyDataChanged();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("action_update_view"));
        getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Sets the time at once, since the next tick may be up to a minute away.
        setTitle(mSDF.format(new Date()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registrations in onResume; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two must stay
        // paired.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mTimeTickReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mBackgroundHelper.clearBackgroundTask();
        super.onDestroy();
        // Stops the outstanding library-list request and every per-row request tracked in
        // mVideoTasks.
        if (mTask != null) {
            mTask.abort();
        }
        cancelAllVideoTasks();
    }

    /**
     * Marks every item of every row as changed so the presenters rebind their cards; a row holding
     * 30 videos gets notifyArrayItemRangeChanged(0, 30). Does nothing before the first library
     * list is loaded.
     */
    private void notifyDataChanged() {
        if (mVideoAdapters != null) {
            for (HomePageVideoAdapter adpter : mVideoAdapters) {
                adpter.notifyArrayItemRangeChanged(0, adpter.size());
            }
        }
    }

    private void refresh(boolean clearCache) {
        // With clearCache true, both the library list and every per-library video list are
        // dropped, which forces all rows to be fetched from the network.
        if (clearCache) {
            mCacheManager.clearHomePageLibraries();
            mCacheManager.clearHomeVideoListCache();
        }

        if (Utils.supportLibraryV2()) {
            loadHomeLibraries();
        } else {
            loadCustomLibraries();
        }
    }

    /**
     * Aborts each task first, then empties the list so it only ever tracks requests from the
     * current build.
     */
    private void cancelAllVideoTasks() {
        for (NetworkTask pt : mVideoTasks) {
            pt.abort();
        }
        mVideoTasks.clear();
    }

    /**
     * Uses the library list kept in CacheManager when there is one; otherwise fetches it with
     * getLibraryList(1), caches it, and builds the rows from it.
     */
    private void loadCustomLibraries() {
        if (mTask != null) {
            mTask.abort();
        }
        if (CacheManager.getInstance().getLoadedLibraries() != null) {
            addFixLibraries(CacheManager.getInstance().getLoadedLibraries());
            return;
        }

        mTask = new NetworkTask<Void, Void, LibraryListVo>() {
            @Override
            protected LibraryListVo doNetworkAction() throws IOException {
                return mCM.getLibraryList(1);
            }
        };
        mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
            @Override
            public void onComplete(LibraryListVo result) {
                CacheManager.getInstance().setLoadedLibraries(result);
                addFixLibraries(result);
            }
        });
        // Failures are swallowed, so the rows stay as they were and nothing is shown to the user.
        mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Puts four fixed libraries with id "0" and local titles (movie, tvshow, home_video,
     * tv_record, in that order) ahead of the libraries in result, so they always lead the rows.
     */
    private void addFixLibraries(LibraryListVo result) {
        List<Library> fixLibraries = new ArrayList<>();
        fixLibraries.add(new Library("0", "movie", getString(R.string.tab_movie)));
        fixLibraries.add(new Library("0", "tvshow", getString(R.string.tab_tvshow)));
        fixLibraries.add(new Library("0", "home_video", getString(R.string.tab_home_video)));
        fixLibraries.add(new Library("0", "tv_record", getString(R.string.tab_tv_recorder)));
        fixLibraries.addAll(result.getLibraries());
        onLoadHomeLibraries(fixLibraries);
    }

    private void loadHomeLibraries() {
        if (mTask != null) {
            mTask.abort();
        }
        // Aborts both kinds of request and empties the grid, so every rebuild starts from no rows
        // and no late response can add to it.
        cancelAllVideoTasks();
        mRowsAdapter.clear();
        // load from cache
        if (mCacheManager.getHomePageLibraries() != null) {
            // A cache hit skips the title rewrite; titles were already rewritten before the list
            // was stored.
            onLoadHomeLibraries(mCacheManager.getHomePageLibraries().getLibraries());
            return;
        }

        mTask = new NetworkTask<Void, Void, LibraryListVo>() {
            @Override
            protected LibraryListVo doNetworkAction() throws IOException {
                return mCM.getHomePageLibraries();
            }
        };

        mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
            @Override
            public void onComplete(LibraryListVo result) {
                // Titles are localized before the list is cached, so cached and fresh paths show
                // the same headers.
                updateLibraryTitle(result.getLibraries());
                mCacheManager.setHomePageLibraries(result);
                onLoadHomeLibraries(result.getLibraries());
            }
        });

        mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    WebApiException wae = (WebApiException) e;
                    // isAdded guards getActivity(), which returns null once the fragment is
                    // detached while the request was in flight.
                    if (wae.getError() == 105) {
                        if (isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    }
                }
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only libraries with id "0" are retitled, using the same four local strings as
     * addFixLibraries; an unmatched video type keeps the title the server sent.
     */
    private void updateLibraryTitle(List<Library> libraries) {
        // client local fixed title if this a fixed library
        for (Library lib : libraries) {
            if (!lib.getId().equals("0")) {
                continue;
            }
            String type = lib.getVideoType();
            switch (type) {
                case "movie":
                    lib.setTitle(getString(R.string.tab_movie));
                    break;
                case "tvshow":
                    lib.setTitle(getString(R.string.tab_tvshow));
                    break;
                case "home_video":
                    lib.setTitle(getString(R.string.tab_home_video));
                    break;
                case "tv_record":
                    lib.setTitle(getString(R.string.tab_tv_recorder));
                    break;
            }
        }
    }

    private void onLoadHomeLibraries(List<Library> libraries) {
        // Loop through libraries and load video list
        mVideoAdapters = new ArrayList<>();
        for (final Library library : libraries) {
            // Hidden libraries get neither a row nor a request.
            if (!library.isVisible()) {
                continue;
            }

            final HomePageVideoAdapter adapter = new HomePageVideoAdapter(library);
            mVideoAdapters.add(adapter);
            // Create a row for this special library
            HeaderItem myHeader = new HeaderItem(library.getTitle());
            final ListRow row = new ListRow(myHeader, adapter);
            // The row is added empty right away, so row order follows the library order no matter
            // which video response arrives first.
            mRowsAdapter.add(row);

            // load from cache
            if (mCacheManager.getHomeVideoListCache(library) != null) {
                onLoadLibraryVideos(adapter, row, mCacheManager.getHomeVideoListCache(library));
                continue;
            } else {
                // Only network loads are tracked; cached rows are filled synchronously and need no
                // abort.
                NetworkTask pt = loadVideos(library, adapter, row);
                mVideoTasks.add(pt);
            }
        }
    }

    private NetworkTask loadVideos(final Library library, final ArrayObjectAdapter adapter, final ListRow row) {
        NetworkTask<Void, Void, VideoItems> pt = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                // Requests the first page, from offset 0 with up to 30 videos.
                return mCM.getHomePageVideos(library, 0, 30);
            }
        };

        pt.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems result) {
                // Cached before the row is filled, so a later refresh(false) builds this row
                // without a request.
                mCacheManager.putHomeVideoListCache(library, result);
                onLoadLibraryVideos(adapter, row, result);
            }
        });

        pt.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    WebApiException wae = (WebApiException) e;
                    if (wae.getError() == 105) {
                        if (isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    }
                }
            }
        });
        pt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return pt;
    }

    /**
     * A non-empty result is inserted at index 0 of the row; an empty one removes the whole row, so
     * no header appears without cards. Zero items removes the row, while 12 items give 12 cards.
     */
    private void onLoadLibraryVideos(ArrayObjectAdapter adapter, ListRow row, VideoItems result) {
        if (result.getItems().size() > 0) {
            adapter.addAll(0, result.getItems());
        } else {
            mRowsAdapter.remove(row);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_rows;
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        // Always the same instance, created with the fragment, which the browse host uses to reach
        // it.
        return mainFragmentAdapter;
    }

    /**
     * Opens TVShowDetailsActivity for "tvshow" items and VideoDetailsActivity for all other types,
     * passing id, type and poster URL. The card's main image is the shared element "hero", so the
     * card view must be a CustomImageCardView.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                final VideoItem videoItem = (VideoItem) item;
                Intent intent;
                if ("tvshow".equals(videoItem.getType())) {
                    intent = new Intent(getActivity(), TVShowDetailsActivity.class);
                } else {
                    intent = new Intent(getActivity(), VideoDetailsActivity.class);
                }
                intent.putExtra("video_id", videoItem.getId());
                intent.putExtra("video_type", videoItem.getType());
                intent.putExtra("poster_url", videoItem.getPosterUrl());

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((CustomImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                startActivity(intent, bundle);
            }
        }
    }

    /**
     * Each newly selected card sets the backdrop to its own backdrop URL and remembers it for
     * onResume.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;
                mBackgroundURI = video.getBackdropUrl();
                mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
            }
        }
    }

    /**
     * Row adapter that draws cards with VideoCardPresenter and remembers the library the row
     * belongs to.
     */
    private class HomePageVideoAdapter extends ArrayObjectAdapter {
        Library mLibrary;

        HomePageVideoAdapter(Library library) {
            super(new VideoCardPresenter());
            mLibrary = library;
        }

        public Library getLibrary() {
            return mLibrary;
        }
    }
}
