/*
 * Shows one TV show's episodes as a list of season groups that can be expanded, and opens an
 * episode's info screen when it is tapped. The episode list is requested from ConnectionManager
 * and passed to setupData, which fills TVShowExpandableGridAdapter and works out the most recently
 * watched episode. The list then expands that episode's season and selects it, or expands the
 * first season if nothing has been watched. Coming back from the info screen requests the list
 * again without any loading or error UI, so watched states are refreshed.
 */
package com.zalvono.dsvideo.tvshow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.widget.CustomExpandableListView;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.List;

// TVShowEpisodeFragment.java: displays tv show episodes
public class TVShowEpisodeFragment extends BasicFragment {
    /**
     * A host activity that implements this is told after the list has expanded and selected the
     * most recently watched episode. It is not called when no episode has a last-watched time.
     */
    public interface FindLastWatchEpisodeListener {
        void onFindLastWatchEpisode();
    }
    private CustomExpandableListView mExpandableListView;

    private TVShowExpandableGridAdapter mAdapter;

    /**
     * Both ids go into every episode-list request and are forwarded to VideoInfoActivity as
     * library_id and tv_show_id.
     */
    private String mLibraryId;
    private String mId;

    /**
     * setupData recomputes these on every load, which feeds the adapter's markers and the scroll
     * target. When no episode has a last-watched time, they are null and -1.
     */
    private String mLastWatchId;
    private int mLastWatchSeason;

    /**
     * Stays null unless the fragment was created with has_filter set. A null value is passed
     * through to the episode request as is.
     */
    private FilterData mFilterData;

    private FindLastWatchEpisodeListener mListener;

    /**
     * The argument keys written here are the ones onCreate reads back, so a rename must be made in
     * both places.
     */
    public static TVShowEpisodeFragment newInstance(String libraryId, String id, boolean hasFilter) {
        TVShowEpisodeFragment fragment = new TVShowEpisodeFragment();
        Bundle args = new Bundle();
        args.putString("library_id", libraryId);
        args.putString("id", id);
        args.putBoolean("has_filter", hasFilter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only set when the host implements the interface; otherwise mListener
        // stays null and the callback is skipped.
        if (activity instanceof FindLastWatchEpisodeListener) {
            mListener = (FindLastWatchEpisodeListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mLibraryId = args.getString("library_id");
        mId = args.getString("id");
        // Keeps the object Common.gFilterData refers to at creation time. A later reassignment of
        // that global is not seen, but changes made to the same object are.
        if (args.getBoolean("has_filter", false)) {
            mFilterData = Common.gFilterData;
        }

        // The adapter is built before any view exists; onViewCreated attaches it. Its item clicks
        // are routed to showInfoActivity.
        mAdapter = new TVShowExpandableGridAdapter(getBasicActivity());
        mAdapter.setListener(new TVShowExpandableGridAdapter.OnVideoItemClickListener() {
            @Override
            public void onVideoItemClick(VideoItem item) {
                showInfoActivity(item);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tvshow_episode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mExpandableListView = view.findViewById(R.id.list);
        // The cast requires the host to be a TVShowActivity; any other host throws
        // ClassCastException here.
        TVShowActivity activity = (TVShowActivity) getBasicActivity();
        mExpandableListView.setViewToMove(activity.getContentView());
        mExpandableListView.setToolBar(activity.getToolBar());
        mExpandableListView.setBottomY(activity.getBottomY());
        mExpandableListView.setCanMoveParent(activity.hasBackDrop());
        setMainView(mExpandableListView);

        setLoadingView(view.findViewById(R.id.loading));
        setErrorView(view.findViewById(R.id.empty));

        mExpandableListView.setAdapter(mAdapter);
        // The adapter is also the child-click handler, so a tapped episode goes through
        // onChildClick and then to showInfoActivity.
        mExpandableListView.setOnChildClickListener(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Triggers the first load once the activity exists, with no forced refresh.
        refresh(false);
    }

    @Override
    public void refresh(boolean refresh) {
        super.refresh(refresh);
        refreshEpisode();
    }

    /**
     * Shows the loading view, then swaps to the error view or the list depending on the reply. A
     * successful non-empty reply also restores the last-watched position.
     */
    private void refreshEpisode() {
        showLoadingView();
        ConnectionManager.getTVShowInfo(mId, mLibraryId, mFilterData, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoItems items) {
                List<VideoItem> episodes = items.getVideos();
                // An empty episode list is treated like a failure and shows the error view.
                if (episodes.size() == 0) {
                    showErrorView();
                } else {
                    showMainView();

                    setupData(episodes);

                    // For example, if the newest watch is episode id "e7" in season 2 with seasons
                    // 1..3 loaded, then groupPos is 1. The list expands group 1 and selects e7's
                    // index within it.
                    if (mLastWatchId != null) {
                        int groupPos = mAdapter.getGroupPosition(mLastWatchSeason);
                        int childPos = mAdapter.getChildPosition(groupPos, mLastWatchId);
                        mExpandableListView.expandGroup(groupPos);
                        mExpandableListView.setSelectedChild(groupPos, childPos, true);
                        if (mListener != null) {
                            mListener.onFindLastWatchEpisode();
                        }
                    } else {
                        // With nothing watched, the first group is expanded, which is the lowest
                        // season number because the adapter sorts seasons in ascending order.
                        mExpandableListView.expandGroup(0);
                    }
                }
            }

            @Override
            public void onGetError(final int error) {
                // The error view is shown before the dialog; the dialog's button only acts further
                // for error 105.
                showErrorView();
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //show login page
                        if (error == 105) {
                            // For error 105 only, tapping the dialog button opens the login page.
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // A certificate fingerprint failure only shows the error view, with no dialog.
                showErrorView();
            }
        });
    }

    /**
     * Picks the item with the largest getLastWatched() greater than 0. Ties keep the earlier item,
     * and values of 0 or less are never picked. Example: times 0, 50, 30 pick the second item and
     * its season.
     */
    private void findLastWatchVideo(List<VideoItem> items) {
        mLastWatchId = null;
        mLastWatchSeason = -1;
        long lastWatchedTime = 0L;
        for (VideoItem item : items) {
            if (item.getLastWatched() > lastWatchedTime) {
                lastWatchedTime = item.getLastWatched();
                mLastWatchId = item.getId();
                mLastWatchSeason = item.getSeason();
            }
        }
    }

    /**
     * The order matters. setItems rebuilds the groups first, then the last-watch values are
     * computed and handed over. The final notify redraws the markers, which setItems' own notify
     * drew with the old values.
     */
    private void setupData(List<VideoItem> items){
        mAdapter.setItems(items);
        findLastWatchVideo(items);
        mAdapter.setLastWatchId(mLastWatchId);
        mAdapter.setLastWatchSeason(mLastWatchSeason);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null item is ignored. The extras carry the show, library and episode details that
     * VideoInfoActivity reads.
     */
    private void showInfoActivity(VideoItem item) {
        if (null != item) {
            Intent intent = new Intent(getBasicActivity(), VideoInfoActivity.class);
            intent.putExtra("library_id", mLibraryId);
            intent.putExtra("tv_show_id", mId);
            intent.putExtra("id", item.getId());
            intent.putExtra("date", item.getDate());
            intent.putExtra("type", Common.VideoType.TVSHOW_EPISODE.toString());
            intent.putExtra("season", item.getSeason());
            intent.putExtra("episode", item.getEpisode());
            intent.putExtra("episode_name", item.getTagline());
            intent.putExtra("key_has_backdrop", item.hasTvShowBackdrop());
            if (null != item.getAdditional()) {
                // The poster mtime is only sent when the item has additional data.
                intent.putExtra("key_post_mtime", item.getAdditional().getPosterMtime());
            }
            // Request code 4 is not checked when the result comes back; every return triggers the
            // silent refresh below.
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Runs after any return from the info screen and requests the episode list again, whatever the
     * request and result codes are. Errors are ignored, and the list is not re-expanded and the
     * listener is not called again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //refresh last watch time and watched status
        ConnectionManager.getTVShowInfo(mId, mLibraryId, mFilterData, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoItems items) {
                List<VideoItem> episodes = items.getVideos();
                // An empty reply leaves the list that is already shown unchanged instead of
                // switching to the error view.
                if (episodes.size() == 0) {
                    return;
                }
                setupData(episodes);
            }

            @Override
            public void onGetError(int error) {
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }
        });
    }
}
