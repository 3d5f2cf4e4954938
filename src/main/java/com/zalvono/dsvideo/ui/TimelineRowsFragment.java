/*
 * Shows one library's videos as Leanback rows, one row per group of timeline dates. refresh either
 * reuses the timeline groups cached for the library or starts two network requests, one for the
 * timeline and one for the full video list. Each request's completion calls mergeData, which only
 * acts once both mTimelineItems and mVideoMap are set. It then fills each group with its videos,
 * sorts them by date, caches the groups and builds the rows in onDataLoaded. Clicking a card opens
 * a details screen, selecting one changes the backdrop, and a local "action_update_view" broadcast
 * re-binds all cards while the fragment is resumed.
 */
package com.zalvono.dsvideo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.leanback.app.CustomRowsFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.TimelineItem;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.TimelineVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TimelineRowsFragment extends CustomRowsFragment {

    /**
     * Limit checked against a group's getGroupSize() before another same-month timeline entry may
     * join it.
     */
    private static final int GROUP_MIN_SIZE = 5;

    private Library mLibrary;
    private WebApiConnectionManager mCM;

    /**
     * Holds one ListRow per timeline group, in the same order as mTimelineItems and
     * mVideoAdapters.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private BackgroundHelper mBackgroundHelper;
    /**
     * Backdrop of the last selected card, kept so onResume can show it again.
     */
    private String mBackgroundURI;
    private TabContainerFragment.TitleListener mTitleListener;
    /**
     * Video list keyed by id, used to look up the ids of each timeline group; null until the list
     * request completes for the current load.
     */
    private Map<String, VideoItem> mVideoMap;
    private List<TimelineItem> mTimelineItems;
    private CacheManager mCacheManager;

    // Row Adapters
    private List<ArrayObjectAdapter> mVideoAdapters;

    // Async tasks
    private NetworkTask<Void, Void, TimelineVo> mTimelineTask;
    private NetworkTask<Void, Void, VideoItems> mHomeVideosTask;

    /**
     * Only registered between onResume and onPause, so broadcasts sent while paused are not seen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataChanged();
        }
    };

    /**
     * The library travels in the arguments under "library"; onCreate reads it back, so a fragment
     * made without this factory fails there on null arguments.
     */
    public static TimelineRowsFragment newInstance(Library home) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("library", home);

        TimelineRowsFragment fragment = new TimelineRowsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setTitleListener(TabContainerFragment.TitleListener title) {
        mTitleListener = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLibrary = (Library) getArguments().getSerializable("library");
        mCM = WebApiConnectionManager.getInstance();
        mCacheManager = CacheManager.getInstance();

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Adapter, listeners and helper are set up here so they exist before refresh runs in
        // onActivityCreated.
        mBackgroundHelper = new BackgroundHelper(this);

        setAdapter(mRowsAdapter);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the cache if present, so coming back to a built screen does not reload from the
        // network.
        refresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBackgroundURI != null) {
            mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
        }

        // Forcibly notify each row adapter that the data has changed so all item views are re-bound.
        notifyDataChanged();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter("action_update_view"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Aborts whichever request is still in flight, since both listeners touch views and fields
        // of this fragment.
        if (mTimelineTask != null) {
            mTimelineTask.abort();
        }
        if (mHomeVideosTask != null) {
            mHomeVideosTask.abort();
        }
        mBackgroundHelper.clearBackgroundTask();
    }

    @Override
    public void showTitle(boolean show) {
        super.showTitle(show);

        if (mTitleListener != null) {
            mTitleListener.onShowTitle(show);
        }
    }

    private void notifyDataChanged() {
        if (mVideoAdapters != null) {
            for (ArrayObjectAdapter adapter : mVideoAdapters) {
                // Covers the whole range, so every bound card view is re-bound without changing
                // the items.
                adapter.notifyArrayItemRangeChanged(0, adapter.size());
            }
        }
    }

    /**
     * With forceUpdate true the cached groups for this library id are dropped, so the data is
     * always fetched again.
     */
    public void refresh(boolean forceUpdate) {
        showLoadingView();

        if (forceUpdate) {
            mCacheManager.removeTimelineItemCache(mLibrary.getId());
        }

        // Cache hit: the rows are built at once on the calling thread and no request is started.
        if (mCacheManager.getTimelineItemCache(mLibrary.getId()) != null) {
            mTimelineItems = mCacheManager.getTimelineItemCache(mLibrary.getId());
            onDataLoaded();
        } else {
            // Both requests run in parallel on the thread pool, and mergeData joins their results
            // once both have come, the earlier load's results dropped.
            mTimelineItems = null;
            mVideoMap = null;
            loadHomeVideoTimeline();
            loadHomeVideos();
        }
    }

    private void loadHomeVideoTimeline() {
        if (mTimelineTask != null) {
            mTimelineTask.abort();
        }

        mTimelineTask = new NetworkTask<Void, Void, TimelineVo>() {
            @Override
            protected TimelineVo doNetworkAction() throws IOException {
                // Runs off the main thread; the listeners below run with the result.
                return mCM.getHomeVideoTimeline(mLibrary.getId());
            }
        };
        mTimelineTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<TimelineVo>() {
            @Override
            public void onComplete(TimelineVo timelineVo) {
                // Builds mTimelineItems before mergeData; if the video list has not arrived yet
                // mergeData does nothing and the other listener finishes the job.
                grouping(timelineVo.getTimeline());
                mergeData();
            }
        });
        mTimelineTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // Leaves the loading view so the screen does not wait forever.
                showEmptyView();
            }
        });
        mTimelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadHomeVideos() {
        if (mHomeVideosTask != null) {
            mHomeVideosTask.abort();
        }

        mHomeVideosTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getVideoList(mLibrary, "all",
                        0, -1);
            }
        };
        mHomeVideosTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems t) {
                // HashMap.put keeps only the last item for an id that appears twice.
                List<VideoItem> items = t.getItems();
                mVideoMap = new HashMap<>(items.size());
                for (VideoItem item : items) {
                    mVideoMap.put(item.getId(), item);
                }

                mergeData();
            }
        });
        mHomeVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // Leaves the loading view so the screen does not wait forever.
                showEmptyView();
            }
        });
        mHomeVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Groups timeline entries of the same month into items of up to GROUP_MIN_SIZE entries.
     * @param timelineList the timeline entries to group
     */
    private void grouping(List<TimelineVo.Timeline> timelineList) {
        // tgi is the index of the group being filled; ti walks the timeline entries.
        mTimelineItems = new ArrayList<>();

        for (int ti = 0, tgi = 0; ti < timelineList.size(); ti++) {
            TimelineVo.Timeline timeline = timelineList.get(ti);

            // No group at tgi yet, so this entry starts a new one.
            if (mTimelineItems.size() <= tgi) {
                TimelineItem timelineItem = new TimelineItem(timeline.getDate());
                timelineItem.addIds(timeline.getIds());
                mTimelineItems.add(timelineItem);
            } else {
                TimelineItem timelineItem = mTimelineItems.get(tgi);
                // An entry joins the open group only while its size is below GROUP_MIN_SIZE and
                // its date is in the same month as the group's end date; the entry's date becomes
                // the group's start date.
                if (timelineItem.getGroupSize() < GROUP_MIN_SIZE &&
                        Utils.sameMonth(timeline.getDate(), timelineItem.getEndDate())) {
                    timelineItem.setStartDate(timeline.getDate());
                    timelineItem.addIds(timeline.getIds());
                } else {
                    // Closes the group and steps ti back, so the same entry is tried again; the
                    // next pass finds no group at tgi and starts one, so the loop always moves on.
                    // Example: with a full group 0, entry 5 gives tgi 1, ti 4, then ti 5 again
                    // creates group 1.
                    tgi++;
                    ti--;
                }
            }
        }
    }

    private void mergeData() {
        // Called by both completion listeners; only the second to finish, when both results are
        // set, gets past this check.
        if (mTimelineItems != null && mVideoMap != null) {
            for (TimelineItem timelineItem : mTimelineItems) {
                List<String> ids = timelineItem.getIds();
                for (String id : ids) {
                    // Adds videos in the order of the group's ids; the sort below then reorders
                    // them.
                    timelineItem.addVideo(mVideoMap.get(id));
                }
                Collections.sort(timelineItem.getVideos(), new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem videoItem1, VideoItem videoItem2) {
                        // Dates are parsed as "yyyy-MM-dd HH:mm:ss" in the US locale, giving
                        // oldest first; a date that fails to parse makes the pair compare as
                        // equal.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        try {
                            Date date1 = formatter.parse(videoItem1.getDate());
                            Date date2 = formatter.parse(videoItem2.getDate());
                            return date1.compareTo(date2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
            }

            // Cached per library id, so a later refresh(false) skips both requests.
            mCacheManager.putTimelineItemCache(mLibrary.getId(), mTimelineItems);

            onDataLoaded();
        }
    }

    private void onDataLoaded() {
        // The rows are still rebuilt, so an empty result also clears any rows shown before.
        if (mTimelineItems.size() == 0) {
            showEmptyView();
        } else {
            showMainView();
        }

        // A fresh list replaces the old one, so notifyDataChanged only touches the current rows.
        mVideoAdapters = new ArrayList<>();
        mRowsAdapter.clear();

        for (TimelineItem timelineItem : mTimelineItems) {
            ArrayObjectAdapter videoAdapter = new ArrayObjectAdapter(new VideoCardPresenter());
            videoAdapter.addAll(0, timelineItem.getVideos());
            mVideoAdapters.add(videoAdapter);

            // Each row's header is the group's title and its cards are the group's sorted videos.
            HeaderItem headerItem = new HeaderItem(timelineItem.getGroupTitle());
            ListRow listRow = new ListRow(headerItem, videoAdapter);

            mRowsAdapter.add(listRow);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_timeline_rows;
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;

                Intent intent = null;
                // Items of type "tvshow" open the TV show details; every other type opens the
                // video details.
                if ("tvshow".equals(videoItem.getType())) {
                    intent = new Intent(getActivity(), TVShowDetailsActivity.class);
                } else {
                    intent = new Intent(getActivity(), VideoDetailsActivity.class);
                }

                // The details screen gets the id, type and poster URL as extras.
                intent.putExtra("video_id", videoItem.getId());
                intent.putExtra("video_type", videoItem.getType());
                intent.putExtra("poster_url", videoItem.getPosterUrl());

                // Shares the card's main image as the "hero" element for the transition; the cast
                // expects every card view here to be a CustomImageCardView.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                        ((CustomImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                startActivity(intent, bundle);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                // Non-video items leave the backdrop unchanged.
                mBackgroundURI = ((VideoItem) item).getBackdropUrl();
                mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
            }
        }
    }
}
