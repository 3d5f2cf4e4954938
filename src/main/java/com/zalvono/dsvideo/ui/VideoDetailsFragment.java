/*
 * Shows the details screen for one video on a leanback UI. Ids and a poster URL come from the
 * launching intent, and loading, file choice, playback and watch state go through a
 * PlayControlHelper. The screen is a list of rows: an overview row with poster and four actions,
 * and optionally a related-videos row and a cast row. onCreate builds the adapter and overview
 * row, then requests the video info. When the info arrives, updateVideoItem fills the row,
 * rebuilds the extra rows and refreshes backdrop, poster and watch label; the same update runs on
 * resume and on a local broadcast.
 */
package com.zalvono.dsvideo.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.data.FilterShareData;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.CastItem;
import com.zalvono.dsvideo.model.FilterData;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.presenter.CastListRowPresenter;
import com.zalvono.dsvideo.presenter.CastPresenter;
import com.zalvono.dsvideo.presenter.RelatedVideoCardPresenter;
import com.zalvono.dsvideo.presenter.RelatedVideoListRowPresenter;
import com.zalvono.dsvideo.presenter.VideoDetailsDescriptionPresenter;
import com.zalvono.dsvideo.presenter.VideoDetailsLogoPresenter;
import com.zalvono.dsvideo.presenter.VideoFullWidthDetailsOverviewRowPresenter;
import com.zalvono.dsvideo.ui.widget.CastListRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the description presenter's callback target, so "read more" in the overview row ends
 * up in onReadMore.
 */
public class VideoDetailsFragment extends DetailsSupportFragment implements VideoDetailsDescriptionPresenter.Callbacks {
    private static final int NO_NOTIFICATION = -1;

    /**
     * Request code for CollectionAddActivity; a result carrying a "refresh" extra forces the video
     * info to reload.
     */
    public static final int REQUEST_CODE_COLLECTION = 98;

    /**
     * Action ids are used both as the Action ids checked in the click switch and as keys in the
     * sparse action adapter, so the key order 1..4 is also the display order.
     */
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_SETTING = 2;
    private static final int ACTION_COLLECTION = 3;
    private static final int ACTION_SET_WATCH_STATUS = 4;

    /**
     * Request code for PlayFileSettingActivity; its result is only forwarded to the play helper.
     */
    public static final int REQUEST_CODE_FILE_SETTING = 97;

    private ArrayObjectAdapter mAdapter;
    /**
     * Current cast and related rows are kept so they can be removed before being rebuilt for a new
     * video item.
     */
    private ListRow mCastRow;
    private ListRow mRelatedVideoRow;
    private ClassPresenterSelector mPresenterSelector;
    private SparseArrayObjectAdapter mActionAdapter;

    private BackgroundHelper mBackgroundHelper;
    private PlayControlHelper mPlayControlHelper;

    private DetailsOverviewRow mDetailsRow;
    private FullWidthDetailsOverviewSharedElementHelper mHelper;
    private String mVideoId;
    private String mVideoType;
    private String mTVShowId;
    private String mCollectionId;
    private String mPosterUrl;

    /**
     * Last video item shown; it is compared by reference in updateVideoItem to decide whether the
     * rows must be rebuilt.
     */
    private VideoItem mVideo;
    /**
     * Kept separately because its label changes with the watched state, while the other actions
     * keep fixed labels.
     */
    private Action mWatchStatusAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackgroundHelper = new BackgroundHelper(this);

        // Any extra that is absent reads as null; the video type is later compared with equals, so
        // the code expects it to be set.
        Intent intent = getActivity().getIntent();
        mVideoId = intent.getStringExtra("video_id");
        mVideoType = intent.getStringExtra("video_type");
        mTVShowId = intent.getStringExtra("tvshow_id");
        mCollectionId = intent.getStringExtra("collection_id");
        mPosterUrl = intent.getStringExtra("poster_url");

        mPlayControlHelper = PlayControlHelper.createInstance(mVideoId, mVideoType, mTVShowId, mCollectionId);
        mPlayControlHelper.setBindFragment(this);

        // setupAdapter must run before setupDetailsOverviewRow, which adds the overview row to
        // mAdapter, and refresh must come last because its callback writes into mDetailsRow.
        setupAdapter();
        setupDetailsOverviewRow();
        setOnItemViewClickedListener(new ItemViewClickedListener());
        refresh(false);
    }

    private void removeNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

    /**
     * Redraws the screen from the helper's current item whenever an "action_update_view" local
     * broadcast arrives; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPlayControlHelper.getVideoItem() != null) updateVideoItem(mPlayControlHelper.getVideoItem());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the helper on each resume, then redraws from whatever item it already holds, so
        // changes made while another screen was in front show up.
        mPlayControlHelper.setBindFragment(this);
        if (mPlayControlHelper.getVideoItem() != null) updateVideoItem(mPlayControlHelper.getVideoItem());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter("action_update_view"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        mBackgroundHelper.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Background work is cleared before the superclass call and the helper's tasks after it.
        mBackgroundHelper.clearBackgroundTask();
        super.onDestroy();
        mPlayControlHelper.clearTasks();
    }

    private void refresh(boolean forceLoad) {
        getVideoInfo(forceLoad);
    }

    /**
     * Once info arrives the largest file is selected before the view is updated, and the callback
     * is dropped if the fragment has been detached by then.
     */
    private void getVideoInfo(boolean forceLoad) {
        mPlayControlHelper.getVideoInfo(forceLoad, new PlayControlHelper.GetVideoInfoListener() {

            @Override
            public void onGetVideoInfo(VideoItem video) {
                if (!isAdded()) return;
                mPlayControlHelper.selectLargestFile();

                updateVideoItem(video);
                mBackgroundHelper.loadBackgroundDrawable(video.getBackdropUrl(), true);
            }
        });
    }

    private void setupAdapter() {
        final VideoDetailsDescriptionPresenter detailsPresenter =
                new VideoDetailsDescriptionPresenter(this);

        // The logo presenter and row presenter both receive the video type, so how the overview
        // row looks depends on it.
        VideoFullWidthDetailsOverviewRowPresenter seriesDetailsPresenter =
                new VideoFullWidthDetailsOverviewRowPresenter(detailsPresenter,
                        new VideoDetailsLogoPresenter(mVideoType),
                        mVideoType);
        seriesDetailsPresenter.setBackgroundColor(
                getResources().getColor(R.color.detail_background));
        seriesDetailsPresenter.setInitialState(0);

        mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        // The "hero" name matches the shared element passed when a related video card opens
        // another details screen.
        mHelper.setSharedElementEnterTransition(getActivity(), "hero");
        seriesDetailsPresenter.setListener(mHelper);
        seriesDetailsPresenter.setParticipatingEntranceTransition(false);
        // The entrance transition is held here and released by startEntranceTransition in both
        // poster load callbacks, so the screen waits for the poster or its error image.
        prepareEntranceTransition();

        seriesDetailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Action ids are longs; casting to int matches the constants used as ids.
                int actionId = (int) action.getId();
                switch (actionId) {
                    case ACTION_PLAY:
                        mPlayControlHelper.openPlayerPage();
                        break;

                    case ACTION_SETTING:
                        // Settings opens only when the helper says a file is ready, and passes the
                        // file list plus the current choice to the settings screen.
                        if (!mPlayControlHelper.readyToPlay()) {
                            break;
                        }

                        Intent intent = new Intent(getActivity(), PlayFileSettingActivity.class);
                        intent.putExtra("video_files", mPlayControlHelper.getVideoItem().getAdditional().getFiles());
                        intent.putExtra("video_file", (Parcelable) mPlayControlHelper.getSelectedFile());
                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                        startActivityForResult(intent, REQUEST_CODE_FILE_SETTING, bundle);

                        break;
                    case ACTION_COLLECTION:
                        // Collection and watch-status actions do nothing until the video info has
                        // loaded, because both read the helper's video item.
                        if (!mPlayControlHelper.isInfoLoaded()) {
                            break;
                        }

                        Intent intentToCollection = new Intent(getActivity(), CollectionAddActivity.class);
                        intentToCollection.putExtra("video_id", mVideoId);
                        intentToCollection.putExtra("video_type", mVideoType);
                        // Current collection ids are sent so the collection screen knows where the
                        // video already is; a null collection list sends an empty list.
                        ArrayList<String> collectionIds = new ArrayList<>();

                        List<Collection> collections = mPlayControlHelper.getVideoItem()
                                .getAdditional().getCollections();
                        if (collections != null) {
                            for (Collection collection : collections) {
                                collectionIds.add(collection.getId());
                            }
                        }

                        intentToCollection.putStringArrayListExtra("collection_ids", collectionIds);
                        Bundle collectionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                        startActivityForResult(intentToCollection, REQUEST_CODE_COLLECTION, collectionBundle);
                        break;
                    case ACTION_SET_WATCH_STATUS:
                        if (!mPlayControlHelper.isInfoLoaded()) {
                            break;
                        }
                        // Toggles the watched flag through the helper; the button label is only
                        // changed later by updateWatchStatusAction when updateVideoItem runs.
                        if (mPlayControlHelper.getVideoItem().isWatched()) {
                            mPlayControlHelper.setIsWatched(false);
                        } else {
                            mPlayControlHelper.setIsWatched(true);
                        }
                        break;
                }
            }
        });
        // Presenters are chosen by row class: the overview row, plain ListRow for related videos,
        // and CastListRow for cast.
        mPresenterSelector = new ClassPresenterSelector();
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, seriesDetailsPresenter);
        mPresenterSelector.addClassPresenter(ListRow.class, new RelatedVideoListRowPresenter());
        mPresenterSelector.addClassPresenter(CastListRow.class, new CastListRowPresenter());
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);
    }

    private void setupDetailsOverviewRow() {
        // A plain Object stands as the row item until updateVideoItem sets the real video.
        mDetailsRow = new DetailsOverviewRow(new Object());

        loadPoster();

        mActionAdapter = new SparseArrayObjectAdapter();
        // The watch-status action starts with no label; updateWatchStatusAction fills it once the
        // watched state is known.
        mWatchStatusAction = new Action(ACTION_SET_WATCH_STATUS);
        mActionAdapter.set(ACTION_PLAY, new Action(ACTION_PLAY, getString(R.string.play)));
        mActionAdapter.set(ACTION_SETTING, new Action(ACTION_SETTING, getString(R.string.settings_video)));
        mActionAdapter.set(ACTION_COLLECTION, new Action(ACTION_COLLECTION, getString(R.string.playlist_title)));
        mActionAdapter.set(ACTION_SET_WATCH_STATUS, mWatchStatusAction);
        mDetailsRow.setActionsAdapter(mActionAdapter);

        mAdapter.add(mDetailsRow);
    }

    private void loadPoster() {
        // Uses the application context, so the load is tied to the app, not to this fragment's
        // lifecycle, and uses whatever mPosterUrl holds at call time.
        Glide.with(App.getContext())
            .asBitmap()
            .load(mPosterUrl)
            .apply(new RequestOptions().dontAnimate())
            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .apply(new RequestOptions().error(R.drawable.default_background))
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource,
                                            final Transition<? super Bitmap> transition) {
                    // Success and failure both release the entrance transition held in
                    // setupAdapter; this method runs again on every updateVideoItem.
                    mDetailsRow.setImageBitmap(App.getContext(), resource);
                    startEntranceTransition();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    mDetailsRow.setImageDrawable(errorDrawable);
                    startEntranceTransition();
                }
            });
    }

    /**
     * Rebuilds the cast row from the helper's current item, and only for types "movie" and
     * "tvshow_episode".
     */
    private void setupCastListRow() {
        if (mCastRow != null) {
            mAdapter.remove(mCastRow);
        }
        if (mVideoType.equals("movie") || mVideoType.equals("tvshow_episode")) {
            // Directors come first and actors after, each tagged with its role; for example one
            // director and two actors give three cards with the director at the front.
            List<CastItem> cast = new ArrayList<>();
            VideoItem.Additional additional = mPlayControlHelper.getVideoItem().getAdditional();
            String[] directors = additional.getDirectors();
            if (directors != null) {
                for (String director : directors) {
                    cast.add(new CastItem("director", director));
                }
            }

            String[] actors = additional.getActors();
            if (actors != null) {
                for (String actor : actors) {
                    cast.add(new CastItem("actor", actor));
                }
            }
            // No row is added when both lists are null or empty.
            if (cast.size() > 0) {
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CastPresenter());
                listRowAdapter.addAll(0, cast);
                HeaderItem header = new HeaderItem(getString(R.string.cast));
                mCastRow = new CastListRow(header, listRowAdapter);
                mAdapter.add(mCastRow);
            }
        }
    }

    /**
     * The old related row is removed at once, while the new one is added only when the
     * asynchronous result arrives.
     */
    private void getRelatedVideos() {
        if (mRelatedVideoRow != null) {
            mAdapter.remove(mRelatedVideoRow);
        }

        mPlayControlHelper.getRelatedVideos(new PlayControlHelper.GetRelatedVideosListener() {

            @Override
            public void onGetRelatedVideos(List<VideoItem> videoItems) {
                if (!isAdded()) return;
                // An empty result adds no row, and a detached fragment ignores the result.
                if (videoItems.size() == 0) return;

                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new RelatedVideoCardPresenter());
                listRowAdapter.addAll(0, videoItems);
                HeaderItem header = new HeaderItem(getString(R.string.related_videos));

                mRelatedVideoRow = new ListRow(header, listRowAdapter);
                // Keep related videos above the cast row when it is already shown
                if (mAdapter.size() == 2) {
                    // At this point the adapter holds the overview row at 0 and the cast row at 1,
                    // so inserting at 1 places the related row between them.
                    mAdapter.add(1, mRelatedVideoRow);
                } else {
                    mAdapter.add(mRelatedVideoRow);
                }
            }
        });
    }

    /**
     * Rows, poster URL and the row item are rebuilt only for a different object; backdrop, poster
     * and watch label are refreshed on every call, including repeated calls with the same item.
     */
    private void updateVideoItem(VideoItem video) {
        if (mVideo != video) {
            mVideo = video;
            // The poster URL is read from the helper's item, not from the argument.
            mPosterUrl = mPlayControlHelper.getVideoItem().getPosterUrl();
            mDetailsRow.setItem(mVideo);
            getRelatedVideos();
            setupCastListRow();
        }
        mBackgroundHelper.loadBackgroundDrawable(video.getBackdropUrl(), false);
        loadPoster();
        updateWatchStatusAction();
    }

    /**
     * Label reads "mark unwatched" when the item is watched and "mark watched" otherwise.
     */
    private void updateWatchStatusAction() {
        if (mPlayControlHelper.getVideoItem().isWatched()) {
            mWatchStatusAction.setLabel1(getString(R.string.mark_unwatched));
        } else {
            mWatchStatusAction.setLabel1(getString(R.string.mark_watched));
        }

        // Notifies the whole action range so the presenter rebinds the changed label.
        mActionAdapter.notifyArrayItemRangeChanged(0, mActionAdapter.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is dropped here, so it is not forwarded to the helper either.
        if (data == null) return;

        if (requestCode == VideoDetailsFragment.REQUEST_CODE_COLLECTION) {
            if (data.hasExtra("refresh")) {
                // Forces a reload after collection changes; the new item is a new object, so
                // updateVideoItem rebuilds the rows.
                mPlayControlHelper.getVideoInfo(true, new PlayControlHelper.GetVideoInfoListener() {

                    @Override
                    public void onGetVideoInfo(VideoItem video) {
                        if (isAdded()) updateVideoItem(video);
                    }

                });
            }
        }
        // Every result with data, including collection results, is also passed to the helper,
        // which handles the file-setting request code.
        mPlayControlHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReadMore(VideoItem video) {
        // Opens the full summary in a dialog, keyed by tag in the child fragment manager.
        SummaryDetailDialog.newInstance(video.getTitle(), video.getAdditional().getSummary())
                .show(getChildFragmentManager(), "SummaryDetailDialog");
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // A related video opens another details screen carrying this screen's collection and
            // TV show ids, with the card image as the "hero" shared element.
            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;

                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra("video_id", video.getId());
                intent.putExtra("video_type", video.getType());
                intent.putExtra("poster_url", video.getPosterUrl());
                intent.putExtra("collection_id", mCollectionId);
                intent.putExtra("tvshow_id", mTVShowId);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                        ((CustomImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();

                startActivity(intent, bundle);
            } else if (item instanceof CastItem) {
                CastItem cast = (CastItem) item;
                // The cast name is used as both parts of the condition.
                FilterData.Condition condition = new FilterData.Condition(cast.getCast(), cast.getCast());
                // Episodes filter within the "tvshow" library type; other types are passed through
                // as they are.
                String libraryType = mVideoType.equals("tvshow_episode") ?
                        "tvshow" : mVideoType;
                Library library = new Library(mPlayControlHelper.getVideoItem().getLibraryId(),
                        libraryType, cast.getCast());
                // The condition is keyed by the cast role, "director" or "actor", as set in
                // setupCastListRow.
                library.getFilterData().addCondition(cast.getCastType(), condition);
                // The filter library is handed over through the shared FilterShareData instance;
                // the intent below carries no extras.
                FilterShareData.getInstance().setLibrary(library);
                Intent intent = new Intent(getActivity(), FilterVideosActivity.class);
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                startActivity(intent, bundle);
            }
        }
    }

    private boolean hasGlobalSearchIntent() {
        return false;
    }


    private int mGlobalSearchVideoId = 2;
}
