/*
 * Shows a TV show's details screen: a full-width overview row with poster and description,
 * followed by one card row per season of episodes. onCreate reads the show id, type and poster URL
 * from the launching intent, builds the adapter and the overview row, then starts a chain of
 * network requests: show info first and, once that completes, the episode list, which is grouped
 * into sorted season rows with the last-watched episode's card selected. On later resumes, the
 * episode list is fetched again and only watch ratios and the last-watched marker are updated on
 * the existing cards. Clicking an episode card opens the video details screen with a
 * shared-element transition on the card image.
 */
package com.zalvono.dsvideo.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.leanback.app.CustomDetailsFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.TVShowDetailsDescriptionPresenter;
import com.zalvono.dsvideo.presenter.TVShowFullWidthDetailsOverviewRowPresenter;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the description presenter's callback target, so its read-more action opens the summary
 * dialog from here; the fields below are filled as each network request completes and stay null
 * until then.
 */
public class TVShowDetailsFragment extends CustomDetailsFragment
        implements TVShowDetailsDescriptionPresenter.Callbacks {

    private static final int NO_NOTIFICATION = -1;
    private int mGlobalSearchVideoId = 2;
    private BackgroundHelper mBackgroundHelper;
    private WebApiConnectionManager mCM;
    private String mVideoId;
    private String mVideoType;
    private String mPosterUrl;
    /**
     * Set from the first item of the show-info response; null until then, which is what keeps
     * onResume from starting a refresh before the first load.
     */
    private VideoItem mVideoItem;
    private DetailsOverviewRow mDetailsRow;
    /**
     * Episode list from the first episode request; later refreshes change these same objects in
     * place instead of replacing the list, because the season row adapters hold the same item
     * references.
     */
    private List<VideoItem> mVideoItems;
    /**
     * Id and season of the episode with the largest last-watched value; null and -1 when no
     * episode has a value above zero.
     */
    private String mLastWatchId;
    private int mLastWatchSeason;
    private ArrayObjectAdapter mAdapter;
    /**
     * One adapter per season row, in ascending season order, kept so a watch-ratio refresh can
     * redraw every card.
     */
    private List<ArrayObjectAdapter> mRowAdapters = new ArrayList<>();
    private ClassPresenterSelector mPresenterSelector;
    private FullWidthDetailsOverviewSharedElementHelper mHelper;
    /**
     * Holds only the most recently started request; each of the three request methods overwrites
     * it.
     */
    private NetworkTask<Void, Void, VideoItems> mInfoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCM = WebApiConnectionManager.getInstance();
        mBackgroundHelper = new BackgroundHelper(this);
        Intent intent = getActivity().getIntent();
        mVideoId = intent.getStringExtra("video_id");
        mVideoType = intent.getStringExtra("video_type");
        mPosterUrl = intent.getStringExtra("poster_url");

        // The adapter must exist before setupDetailsOverviewRow, which adds the overview row to
        // it; season rows are appended after that row later.
        setupAdapter();
        setupDetailsOverviewRow();

        getVideoInfo();
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    private void removeNotification(int videoId) {
        if (videoId != NO_NOTIFICATION) {

            NotificationManager notificationManager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(videoId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mVideoItem is null until the show-info request completes, so a resume before that does
        // nothing and the initial load sets the background and episodes instead.
        if (mVideoItem != null) {
            mBackgroundHelper.loadBackgroundDrawable(mVideoItem.getBackdropUrl(), false);
            updateWatchRatio();
        }
    }

    @Override
    public void onStop() {
        // The background is released on every stop; onResume loads it again from mVideoItem.
        mBackgroundHelper.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mBackgroundHelper.clearBackgroundTask();
        // A request still running when the screen goes calls back into no fragment.
        if (mInfoTask != null) {
            mInfoTask.abort();
        }
        super.onDestroy();
    }

    @Override
    public void onReadMore(VideoItem item) {
        // Called from the description presenter; the item must carry its additional data, since
        // getAdditional() is used without a check.
        SummaryDetailDialog.newInstance(item.getTitle(), item.getAdditional().getSummary())
                .show(this.getChildFragmentManager(), "SummaryDetailDialog");
    }

    private boolean hasGlobalSearchIntent() {
        return false;
    }

    /**
     * Get video information
     */
    private void getVideoInfo() {
        (mInfoTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getVideoInfo(mVideoId, mVideoType);
            }
        }).setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                // Only the first item of the response is used; an empty item list would throw
                // here.
                mVideoItem = videoItems.getItems().get(0);
                // Replaces the placeholder object the overview row was created with, so the
                // description presenter now binds the real show.
                mDetailsRow.setItem(mVideoItem);
                mBackgroundHelper.loadBackgroundDrawable(mVideoItem.getBackdropUrl(), true);

                // Episodes are requested only after this point because that request needs the
                // show's library id from mVideoItem.
                getTVShowEpisodes();
            }
        });
        mInfoTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(final Exception e) {
                // Error code 105 leads to the welcome page, and only while the fragment is still
                // attached; every other failure is ignored.
                if (e instanceof WebApiException
                        && ((WebApiException) e).getError() == 105
                        && isAdded()) {
                    Utils.showWelcomePage(getActivity());
                }
            }
        });
        // The thread-pool executor runs this alongside other AsyncTasks instead of queueing it on
        // the default serial executor.
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getTVShowEpisodes() {
        (mInfoTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getTVShowEpisodes(mVideoItem.getLibraryId(), mVideoId);
            }
        }).setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                mVideoItems = videoItems.getItems();
                // The last-watched episode must be found before ids are stamped and rows built,
                // because setupEpisodeRows reads mLastWatchId and mLastWatchSeason to choose the
                // selected card.
                findLastWatchVideo(mVideoItems);
                setLastWatchId(mVideoItems);
                setupEpisodeRows(mVideoItems);
            }
        });
        mInfoTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(final Exception e) {
                if (e instanceof WebApiException
                        && ((WebApiException) e).getError() == 105
                        && isAdded()) {
                    Utils.showWelcomePage(getActivity());
                }
            }
        });
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refetches the whole episode list but changes only watch ratios and the last-watched marker
     * of the existing items; rows are not rebuilt, so the set of cards stays as first loaded.
     */
    private void updateWatchRatio() {
        (mInfoTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getTVShowEpisodes(mVideoItem.getLibraryId(), mVideoId);
            }
        }).setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                // Before the first episode list has arrived there are no cards to update, so the
                // result is dropped.
                if (mVideoItems != null) {
                    // The last-watched id is taken from the fresh list but stamped onto the local
                    // items that the cards show.
                    findLastWatchVideo(videoItems.getItems());
                    setLastWatchId(mVideoItems);

                    // Copies watch ratios by position, where the fresh list still holds the same
                    // episode; a missing, null or other fresh item (an episode removed meanwhile)
                    // leaves the local ratio unchanged.
                    for (int i = 0; i < mVideoItems.size(); i++) {
                        VideoItem localItem = mVideoItems.get(i);
                        VideoItem item = i < videoItems.getItems().size() ? videoItems.getItems().get(i) : null;
                        if (item != null && localItem.getId().equals(item.getId())) {
                            localItem.setWatchRatio(item.getWatchRatio());
                        }
                    }

                    // Items were changed in place, so a range-changed notification over each whole
                    // row makes every card rebind with the new ratio and highlight.
                    for (ArrayObjectAdapter adapter : mRowAdapters) {
                        adapter.notifyArrayItemRangeChanged(0, adapter.size());
                    }
                }
            }
        });
        // Failures of this refresh are ignored; the cards keep their last known ratios.
        mInfoTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(final Exception e) {

            }
        });
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Find the last watched episode in order to highlight it
     */
    private void findLastWatchVideo(List<VideoItem> items) {
        mLastWatchId = null;
        mLastWatchSeason = -1;
        // Starting from 0 means only positive values count, and the strict comparison keeps the
        // earlier item on a tie. Example: values 0, 50, 50, 30 pick the second item; all zeros
        // leave the id null and the season -1.
        long lastWatched = 0;
        for (VideoItem item : items) {
            if (item.getLastWatched() > lastWatched) {
                lastWatched = item.getLastWatched();
                mLastWatchId = item.getId();
                mLastWatchSeason = item.getSeason();
            }
        }
    }

    private void setLastWatchId(List<VideoItem> items) {
        // Every item gets the same id, null when no episode was watched.
        for (VideoItem item : items) {
            item.setLastWatchedId(mLastWatchId);
        }
    }

    //Setup Episode Rows
    private void setupEpisodeRows(List<VideoItem> items) {
        // seasons keeps each distinct season number once, in first-seen order, while the map
        // collects that season's episodes.
        List<Integer> seasons = new ArrayList<>();
        Map<Integer, List<VideoItem>> seasonMap = new HashMap<>();
        for (VideoItem item : items) {
            int season = item.getSeason();
            if (!seasonMap.containsKey(season)) {
                seasons.add(season);
                seasonMap.put(season, new ArrayList<VideoItem>());
            }
            seasonMap.get(season).add(item);
        }

        // Rows come out in ascending season order, so season 0 and lower appear before season 1.
        Collections.sort(seasons);
        //clear
        mRowAdapters.clear();
        for (int season : seasons) {
            List<VideoItem> videoItems = seasonMap.get(season);
            // Orders episodes within a season by VideoItem's natural ordering.
            Collections.sort(videoItems);
            String seasonTile;
            // Example: season 2 with 10 episodes fills {0} in both strings, giving the season
            // title followed by the episode count in parentheses; season 0 and below get the
            // specials title without a count.
            if (season > 0) {
                seasonTile = getString(R.string.season_title).replace("{0}", String.valueOf(season))
                        + "( " + getString(R.string.episode_number).replace("{0}", String.valueOf(videoItems.size())) + " )";
            } else {
                seasonTile = getString(R.string.specials);
            }

            // Stays on the first card when the last-watched episode is not in this season.
            int selectedPosition = 0;
            for (int i = 0; i < videoItems.size(); i++) {
                if (videoItems.get(i).getId().equals(mLastWatchId)) {
                    selectedPosition = i;
                    break;
                }
            }

            HeaderItem header = new HeaderItem(seasonTile);
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VideoCardPresenter());
            listRowAdapter.addAll(0, videoItems);
            mRowAdapters.add(listRowAdapter);
            mAdapter.add(new ListRow(header, listRowAdapter));

            // Selects the row just added (the last adapter index) and moves to the last-watched
            // card; with nothing watched the season is -1, which matches only an episode numbered
            // season -1.
            if (season == mLastWatchSeason) {
                getRowsFragment().setSelectedPosition(mAdapter.size() - 1, false,
                        new ListRowPresenter.SelectItemViewHolderTask(selectedPosition));
            }
        }
    }

    private void setupAdapter() {

        // The overview row starts half-expanded, with the logo presenter below sizing the poster.
        final TVShowFullWidthDetailsOverviewRowPresenter detailsPresenter =
                new TVShowFullWidthDetailsOverviewRowPresenter(
                        new TVShowDetailsDescriptionPresenter(this),
                        new MovieDetailsOverviewLogoPresenter());

        detailsPresenter.setBackgroundColor(getResources().getColor(R.color.detail_background));
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        // Hook up transition element.
        mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        // The shared element name must match the one set by the launching screen; the click
        // listener below uses the same name for the episode it opens.
        mHelper.setSharedElementEnterTransition(getActivity(), "hero");
        detailsPresenter.setListener(mHelper);
        detailsPresenter.setParticipatingEntranceTransition(false);

// Add presenter selector
        mPresenterSelector = new ClassPresenterSelector();
        // Presenters are chosen by row class: the overview row versus the season ListRows.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        mPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);
    }

    private void setupDetailsOverviewRow() {
        // Created with a placeholder object; the show-info callback swaps in the real VideoItem.
        mDetailsRow = new DetailsOverviewRow(new Object());

        // The poster loads asynchronously; the row redraws when either the bitmap or the error
        // drawable arrives.
        Glide.with(this)
                .asBitmap()
                .load(mPosterUrl)
                .apply(new RequestOptions().dontAnimate())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .apply(new RequestOptions().error(R.drawable.default_background))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        mDetailsRow.setImageBitmap(getActivity(), bitmap);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // On failure the drawable set through error() becomes the poster.
                        mDetailsRow.setImageDrawable(errorDrawable);
                    }
                });
        // Added before any season row, so the overview row is always adapter position 0.
        mAdapter.add(mDetailsRow);
    }

    /**
     * Shows the overview row's image in a view of fixed poster dimensions, cropped to the center.
     */
    static class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

            ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);

            Resources res = parent.getResources();
            int width = res.getDimensionPixelSize(R.dimen.detail_thumb_poster_width);
            int height = res.getDimensionPixelSize(R.dimen.detail_thumb_poster_height);
            imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return new MovieDetailsOverviewLogoPresenter.ViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            DetailsOverviewRow row = (DetailsOverviewRow) item;
            ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());
            // The parent presenter is notified only once the image is actually bound, so the
            // overview row lays out around a logo that exists.
            if (isBoundToImage((MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder, row)) {
                MovieDetailsOverviewLogoPresenter.ViewHolder vh = (MovieDetailsOverviewLogoPresenter.ViewHolder) viewHolder;
                vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
            }
        }

        static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
                return mParentPresenter;
            }

            @Override
            public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
                return mParentViewHolder;
            }
        }
    }

    /**
     * Only episode cards react; clicks on any other item are ignored.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                // Passes the show id along with the episode's own id, type and poster URL.
                intent.putExtra("tvshow_id", mVideoId);
                intent.putExtra("video_id", videoItem.getId());
                intent.putExtra("video_type", videoItem.getType());
                intent.putExtra("poster_url", videoItem.getPosterUrl());

                // The cast requires the card view to be a CustomImageCardView; its main image
                // becomes the shared element under the same name the overview row uses.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                        ((CustomImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                startActivity(intent, bundle);
            }
        }
    }

}
