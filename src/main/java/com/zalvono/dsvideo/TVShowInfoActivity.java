/*
 * Shows one TV show: a header with poster, date and summary, and under it the show's episodes
 * grouped by season in a list whose groups stay expanded. onCreate reads the show id, library id
 * and video type from the intent, then starts two requests: one for the show's title, date and
 * summary, and one through refreshEpisode for the episode list. When the episodes arrive, sortList
 * builds the season map and the sorted season list, and the adapter reads every row through those
 * two. Tapping an episode opens VideoInfoActivity, and each row's shortcut icon offers play and
 * set-watched actions. onResume and onActivityResult keep watch ratios and the episode list
 * current after the user returns from other screens.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.video.ImageDownloader;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TVShowInfoActivity extends ToolbarActivity {
    /**
     * Created once in onCreate; reads mEpisodeMap and mDisplaySeasonMappingList on every bind, so
     * those two must be replaced together before notifyDataSetChanged is called.
     */
    MyExpandableListAdapter mAdapter;
    TextView mDate;
    ExpandableListView mExpandableListView;
    ImageView mPoster;
    ProgressDialog mDialog;
    TextView mSummary;
    /**
     * Season number to that season's episodes, sorted. It stays null until the first episode
     * response, and the adapter then reports zero groups.
     */
    Map<Integer, List<VideoVo>> mEpisodeMap;
    /**
     * Group position to season number, in ascending order. For example, group 0 maps to season 0
     * (shown as "other") when such episodes exist. Rebuilt by sortList on each refresh.
     */
    List<Integer> mDisplaySeasonMappingList;
    /**
     * Id of the episode with the largest last-watched time; its row shows the last-watch marker.
     * Also set by playVideo when playback starts from the quick menu.
     */
    String mLastWatchedVideoId;

    String mId;
    String mLibraryId;
    /**
     * Set only when the caller passed has_filter; otherwise stays null and is handed to the
     * episode request as is.
     */
    FilterData mFilterData;
    VideoVo mVideoVo;
    MainFragmentPagerActivity.VideoType mVideoType;
    /**
     * Version used for the episode request and for updateWatchRatio: 2 when the server supports 2
     * or higher, else 1.
     */
    int mVideoApiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tvshow_info);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        mExpandableListView = (ExpandableListView) findViewById(R.id.list);

        // A single dialog that the show-info request, the episode request and later refreshes all
        // use; showDialog and dismissDialog guard it so it is never shown twice at once.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        try {
            // SYNO.VideoStation.TVShowEpisode is used for getting episodes of a TV shows.
            mVideoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.TVShowEpisode") >= 2 ? 2 : 1);
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }

        mAdapter = new MyExpandableListAdapter ();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent but not attached, so its layout params fit the list;
        // addHeaderView attaches it as the first, non-group row.
        View headView = inflater.inflate(R.layout.tvshow_info_header, mExpandableListView, false);
        mPoster = (ImageView) headView.findViewById(R.id.poster);
        mDate = (TextView) headView.findViewById(R.id.date);
        mSummary = (TextView) headView.findViewById(R.id.summary);

        mExpandableListView.addHeaderView(headView);
        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setGroupIndicator(null);

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // return true if you don't want group from expand and collapse
                return true;
            }
        });
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                // Re-expands any group that collapses anyway, so every season's episodes stay
                // visible.
                mExpandableListView.expandGroup(groupPosition);
            }
        });
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showInfoActivity(groupPosition, childPosition);
                // Returning false leaves the click to the list's default handling after the
                // episode screen is started.
                return false;
            }
        });

        mLibraryId = getIntent().getStringExtra("library_id");
        mId = getIntent().getStringExtra("id");
        // The type extra must be present and must match an enum constant name once uppercased. A
        // fixed English locale keeps the letter mapping the same on every device locale.
        mVideoType = MainFragmentPagerActivity.VideoType.valueOf(getIntent().getStringExtra("type").toUpperCase(Locale.ENGLISH));
        if (getIntent().getBooleanExtra("has_filter", false)) {
            // The filter comes from shared global state, not from the intent.
            mFilterData = Common.gFilterData;
        }

        showDialog();
        ConnectionManager.getVideoInfo(mVideoType, mId, new ConnectionManager.VideoListListener() {

            @Override
            public void onGetVideoList(VideoListVo videoListVo) {
                // The response must hold at least one video; only the first is read.
                mVideoVo = videoListVo.getData().getVideos().get(0);
                VideoVo.Additional additional = mVideoVo.getAdditional();

                setTitle(mVideoVo.getTitle());
                mDate.setText(mVideoVo.getDate());
                mSummary.setText(additional.getSummary());

                dismissDialog();
            }

            @Override
            public void onGetError(final int error) {
                dismissDialog();
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Error code 105 sends the user to the login page once the error dialog is
                        // dismissed; other codes just close the dialog.
                        if (error == 105) {
                            Utils.showLoginPage();
                        }

                    }
                });
            }
        });

        // Runs while the show-info request may still be pending. Both requests use the same
        // progress dialog.
        refreshEpisode();

        // Builds the poster address from the show id and its type name, then loads it into the
        // header image.
        String uri = ConnectionManager.getPosterUri(mId, mVideoType.toString());
        ImageDownloader.download(uri, mPoster);
    }

    /**
     * Re-fetches all episodes with the current filter and API version, rebuilds the season map,
     * the season order and the last-watched id, and then redraws and expands every group. Called
     * from onCreate and again when an episode screen asks for a refresh.
     */
    private void refreshEpisode() {
        showDialog();
        ConnectionManager.getTVShowInfo(mId, mLibraryId, mVideoApiVersion, mFilterData, new ConnectionManager.VideoListListener() {

            @Override
            public void onGetVideoList(VideoListVo videoListVo) {
                mEpisodeMap = sortList(videoListVo.getData().getVideos());
                mLastWatchedVideoId = getLastWatchVideoId(videoListVo.getData().getVideos());
                mAdapter.notifyDataSetChanged();
                // Must follow notifyDataSetChanged so the group count used for expanding matches
                // the new map.
                expandAllChild(mExpandableListView);

                dismissDialog();
            }

            @Override
            public void onGetError(final int error) {
                dismissDialog();
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (error == 105) {
                            Utils.showLoginPage();
                        }

                    }
                });

            }
        });
    }

    private void showDialog() {
        // Skips the call when the dialog is already up or the activity is finishing, so
        // overlapping requests or a closing screen do not try to show a window.
        if (!mDialog.isShowing() && !isFinishing()) {
            mDialog.show();
        }
    }

    private void dismissDialog() {
        if (mDialog.isShowing() && !isFinishing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Opens the episode screen for a tapped row with request code 4, which onActivityResult
     * checks. Nothing happens if the episodes have not loaded yet, since getChild then returns
     * null.
     */
    private void showInfoActivity(int groupPosition, int childPosition) {

        VideoVo video = (VideoVo) mAdapter.getChild(groupPosition, childPosition);
        if (video != null) {
            Intent intent = new Intent(TVShowInfoActivity.this, VideoInfoActivity.class);
            intent.putExtra("library_id", mLibraryId);
            intent.putExtra("tv_show_id", mId); // this is needed.
            intent.putExtra("id", video.getId());
            intent.putExtra("date", video.getDate());
            intent.putExtra("type", MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE.toString());
            // The season number comes from the group's position in the season list, not from the
            // episode itself.
            intent.putExtra("season", mDisplaySeasonMappingList.get(groupPosition));
            intent.putExtra("episode", video.getEpisode());
            intent.putExtra("episode_name", video.getTagline());
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Expands every group the adapter reports, from 0 to getGroupCount() - 1. It has no effect
     * when nothing has loaded yet, because the count is then 0.
     */
    public void expandAllChild(ExpandableListView eListview) {

        int listSize = eListview.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < listSize; i++) {
            eListview.expandGroup(i);
        }
    }

    /**
     * Puts the season map on screen: each group is one season in ascending order, and each child
     * is one episode in that season's sorted order. Every count and lookup goes through
     * mDisplaySeasonMappingList first, then mEpisodeMap.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.episode_list_group_item, parent, false);
            }
            // Season 0 is labelled "other"; any other number is put into the season title string
            // in place of the {0} placeholder.
            int displaySeasonNumber = mDisplaySeasonMappingList.get(groupPosition);
            if (displaySeasonNumber == 0) {
                ((TextView) convertView).setText(getString(R.string.other));
            } else {
                ((TextView) convertView).setText(getString(R.string.season_title).replace("{0}", String.valueOf(displaySeasonNumber)));
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            // A new row is inflated with a holder stored in its tag. A recycled row reuses its
            // holder, so findViewById runs once per row view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);

                holder = new ChildViewHolder();

                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.yearText = (TextView) convertView.findViewById(R.id.year);
                holder.genreText = (TextView) convertView.findViewById(R.id.genre);
                holder.poster = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut); // Quick action
                holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
                holder.unwatch = (ImageView) convertView.findViewById(R.id.unwatch);
                holder.lastWatch = (ImageView) convertView.findViewById(R.id.last_watch);
                holder.posterOuter = convertView.findViewById(R.id.thumbnail_outer);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            final VideoVo videoVo = (VideoVo) getChild(groupPosition, childPosition);
            setupChildView(videoVo, holder);
            return convertView;
        }

        class ChildViewHolder extends ImageViewHolder {

            TextView titleText;
            TextView yearText;
            TextView genreText;
            ImageView shortcut;
            ImageView watchStatus;
            ImageView unwatch;
            ImageView lastWatch;
            View posterOuter;
        }

        /**
         * Binds one episode to a row that may be recycled. Because of that, every icon's
         * visibility is set on each call instead of only being turned on.
         */
        private void setupChildView(final VideoVo videoVo, final ChildViewHolder holder) {
            MainFragmentPagerActivity.VideoType videoType = MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE;
            // Poster size and margins come from the episode type, so every row uses the same
            // thumbnail geometry.
            Common.Size size = Common.getProperImageSize(videoType, false, false);

            FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
            parm.gravity = Gravity.CENTER_VERTICAL;
            holder.poster.setLayoutParams(parm);
            LinearLayout.LayoutParams parm1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            parm1.leftMargin = Common.getMarginLeft(videoType);
            parm1.rightMargin = Common.getMarginRight(videoType);
            parm1.gravity = Gravity.CENTER_VERTICAL;
            holder.posterOuter.setLayoutParams(parm1);

            holder.titleText.setText(videoVo.getTagline());
            // The episode number replaces the {0} placeholder, so episode 3 becomes that string
            // with 3 in it.
            String ep = getString(R.string.episode_title).replace("{0}", String.valueOf(videoVo.getEpisode()));
            holder.yearText.setText(ep);

            holder.genreText.setVisibility(View.GONE);

            if (videoVo.getAdditional() == null) {
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatch.setVisibility(View.GONE);
            } else {
                float watchRatio = videoVo.getAdditional().getWatchRatio();
                // Both icons are hidden first, then at most one is shown. A ratio of 0 shows the
                // unwatched icon, a ratio of 0.5 draws the progress chart, and a ratio of 1.0
                // shows neither. Neither shows when the watch-ratio setting is off.
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatch.setVisibility(View.GONE);
                if (Common.gIsShowWatchRatio) {
                    if (watchRatio == 0.0f) {
                        holder.unwatch.setVisibility(View.VISIBLE);
                    } else if (watchRatio > 0.0f && watchRatio < 1.0f) {
                        holder.watchStatus.setVisibility(View.VISIBLE);
                        Common.drawWatchStatusChart(TVShowInfoActivity.this, holder.watchStatus, watchRatio, false);
                    }
                }
            }

            // The episode id is the receiver, so a null mLastWatchedVideoId just hides the marker.
            if (videoVo.getId().equals(mLastWatchedVideoId)) {
                holder.lastWatch.setVisibility(View.VISIBLE);
            } else {
                holder.lastWatch.setVisibility(View.GONE);
            }

            holder.shortcut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Quick action
                    PopupMenu menu = MyExpandableListAdapter.this.getQuickAction(videoVo, v, new OnSetWatchRatioListener() {
                        @Override
                        public void onSetWatchRatio(boolean isWatched) {
                            // Updates the episode and its icons in place, with no re-fetch. The
                            // ratio becomes exactly 1 or 0, so the progress chart is always
                            // hidden.
                            holder.watchStatus.setVisibility(View.GONE);
                            if (isWatched) {
                                videoVo.getAdditional().setWatchRatio(1.0f);
                                holder.unwatch.setVisibility(View.GONE);
                            } else {
                                videoVo.getAdditional().setWatchRatio(0.0f);
                                holder.unwatch.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    menu.show();
                }
            });
            String uri = ConnectionManager.getPosterUri(videoVo.getId(), videoType.toString());
            ImageDownloader.download(uri, holder.poster);
            holder.poster.setTag(null);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group position gives the season number, which gives that season's list. Null until
            // the first episode response.
            return (mEpisodeMap != null) ? mEpisodeMap.get(mDisplaySeasonMappingList.get(groupPosition)).get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (mEpisodeMap != null) ? mEpisodeMap.get(mDisplaySeasonMappingList.get(groupPosition)).size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (mEpisodeMap != null) ? mEpisodeMap.get(mDisplaySeasonMappingList.get(groupPosition)) : null;
        }

        @Override
        public int getGroupCount() {
            return (mEpisodeMap != null) ? mEpisodeMap.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Builds the shortcut menu for one episode. Play is always offered; watched and unwatched
         * are added only when the episode has additional data and the server reports version 2 or
         * higher of the API queried here.
         */
        private PopupMenu getQuickAction(final VideoVo video, View anchor, final OnSetWatchRatioListener listener) {
            final MainFragmentPagerActivity.VideoType videoType = MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE;
            final Context context = TVShowInfoActivity.this;
            PopupMenu popupMenu = new PopupMenu(context, anchor);
            Menu menu = popupMenu.getMenu();
            // Play
            menu.add(Menu.NONE, ACTION_PLAY, Menu.NONE, R.string.play);
            int videoApiVersion = 1;
            try {
                // This queries the movie API's version, separate from the episode API version
                // stored in mVideoApiVersion; a failed query falls back to 1 and hides both watch
                // items.
                videoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie") >= 2 ? 2 : 1);
            } catch (IOException e) {
                videoApiVersion = 1;
            }

            if (video.getAdditional() != null && videoApiVersion >= 2) {
                float watchRatio = video.getAdditional().getWatchRatio();
                // A ratio of 0 offers only "set watched", a ratio of 0.5 offers both items, and a
                // ratio of 1 offers only "set unwatched".
                if (0.0f <= watchRatio && watchRatio < 1.0f) {
                    menu.add(Menu.NONE, ACTION_SET_WATCHED, Menu.NONE, R.string.set_watched);
                }
                if (0.0f < watchRatio && watchRatio <= 1.0f) {
                    menu.add(Menu.NONE, ACTION_SET_UNWATCHED, Menu.NONE, R.string.set_unwatched);
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case ACTION_PLAY:
                            playVideo(videoType, video);
                            break;
                        case ACTION_SET_WATCHED:
                            setWatched(true, video, listener);
                            break;
                        case ACTION_SET_UNWATCHED:
                            setWatched(false, video, listener);
                            break;
                        default:
                            break;
                    }
                    // Every item click is reported as handled, including ids this menu never adds.
                    return true;
                }
            });
            return popupMenu;
        }

        private static final int ACTION_PLAY = 0;
        private static final int ACTION_SET_WATCHED = 1;
        private static final int ACTION_SET_UNWATCHED = 2;

        /**
         * Fetches the full record of the episode first, because the file list, season and title
         * sent to the player screen come from that response. The episode number and tagline still
         * come from the row's own object.
         */
        private void playVideo(final MainFragmentPagerActivity.VideoType videoType, final VideoVo video) {
            ConnectionManager.getVideoInfo(videoType, video.getId(), new ConnectionManager.VideoListListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onGetVideoList(VideoListVo videoListVo) {
                    VideoVo videoVo = videoListVo.getData().getVideos().get(0);
                    Intent intent = new Intent(TVShowInfoActivity.this, VideoInfoActivity.class);
                    intent.putExtra("tv_show_id", mId); // this is needed.
                    intent.putExtra("id", videoVo.getId());
                    intent.putExtra("type", videoType.toString());
                    intent.putExtra("files", videoVo.getAdditional().getFiles());
                    intent.putExtra("date", videoVo.getDate());
                    intent.putExtra("season", videoVo.getSeason());
                    intent.putExtra("episode", video.getEpisode());
                    intent.putExtra("video_title", videoVo.getTitle());
                    intent.putExtra("episode_name", video.getTagline());

                    // Recorded before the screen starts, so the last-watch marker moves to this
                    // episode the next time rows are bound.
                    mLastWatchedVideoId = video.getId();
                    startActivityForResult(intent, 5);
                }

                @Override
                public void onGetError(final int error) {
                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (error == 105) {
                                Utils.showLoginPage();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Sends the watched state to the server behind a progress dialog. Canceling the dialog
         * aborts the request. The row and model change only on success, through the listener; an
         * error just closes the dialog.
         */
        private void setWatched(boolean isWatched, VideoVo video, final OnSetWatchRatioListener listener) {
            final ProgressDialog dialog = new ProgressDialog(TVShowInfoActivity.this);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            final NetworkTask<Void, Void, BaseVo> task = ConnectionManager.setVideoIsWatched(MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE, video.getId(), isWatched, new ConnectionManager.onSetVideoIsWatchedListener() {
                @Override
                public void onGetError(int error) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onSetVideoWatchRatio(BaseVo baseVo) {

                    if (listener != null) {
                        listener.onSetWatchRatio(isWatched);
                    }

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.abort();
                }
            });
            dialog.show();
        }
    }

    /**
     * Called after the server accepts a watched or unwatched change, with the state that was sent,
     * so the caller can update its own row.
     */
    public interface OnSetWatchRatioListener {
        public void onSetWatchRatio(boolean isWatched);
    }

    /**
     * Build a map of TV show episodes Map<season, list_of_episodes>
     */
    private Map<Integer, List<VideoVo>> sortList(List<VideoVo> originList) {
        // The season list is replaced before the map is built; the adapter must not be refreshed
        // until the returned map is stored as well.
        mDisplaySeasonMappingList = new ArrayList<Integer>();

        // build a TV show episodes map
        Map<Integer, List<VideoVo>> map = new HashMap<Integer, List<VideoVo>>();
        // Groups episodes by season in one pass. For seasons arriving as 2, 1, 2, 0, the map gets
        // keys 2, 1 and 0, and the list first holds [2, 1, 0] in order of first appearance.
        for (VideoVo v : originList) {
            int season = v.getSeason();
            if (!map.containsKey(season)) {
                mDisplaySeasonMappingList.add(season);
                List<VideoVo> videoList = new ArrayList<VideoVo>();
                map.put(season, videoList);
            }
            map.get(season).add(v);
        }

        // sort season numbers
        Collections.sort(mDisplaySeasonMappingList);

        // sort episode numbers
        for (Map.Entry<Integer, List<VideoVo>> entry : map.entrySet()) {
            // Episodes within each season are put in VideoVo's natural order.
            Collections.sort(entry.getValue());
        }

        return map;
    }

    /** Get the video id of last played video */
    private String getLastWatchVideoId(List<VideoVo> videoList) {
        // Finds the episode with the largest last-watched value. For values 0, 300 and 150 it
        // returns the id of the second; on a tie the earlier one wins, and if every value is 0 or
        // the list is empty it returns null.
        long lastWatched = 0;
        String lastWatchId = null;
        for (VideoVo v : videoList) {
            if (v.getLastWatched() > lastWatched) {
                lastWatched = v.getLastWatched();
                lastWatchId = v.getId();
            }
        }

        return lastWatchId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the watch ratio of the video flagged for reload.
        if (Common.gIsNeedReloadRatio) {
            // The shared flag is cleared before the update, so each flagged reload runs once,
            // however many screens resume.
            Common.gIsNeedReloadRatio = false;
            updateWatchRatio(Common.gVideoIdForRatioReload);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        // Every options item is reported as handled; only the home button does anything.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the episode screen, request code 4, are handled, and only when data
        // came back.
        if (requestCode == 4 && data != null) {
            boolean refreshVideo = data.getBooleanExtra("com.zalvono.dsvideo.REFRESH_VIDEO_LIST", false);
            // Either extra triggers an episode re-fetch; only REFRESH_VIDEO_LIST is also passed on
            // to this screen's caller.
            boolean isNeedRefresh = data.getBooleanExtra("need_refresh", false) || refreshVideo;

            if (isNeedRefresh) {
                refreshEpisode();
            }

            // Bubble up the REFRESH_VIDEO_LIST action, which is from VideoInfoActivity.
            if (refreshVideo) {
                Intent intent = new Intent();
                intent.putExtra("com.zalvono.dsvideo.REFRESH_VIDEO_LIST", true);
                setResult(RESULT_OK, intent);
            }
        }
    }

    // Update the view of watch ratio for the video specified by videoId.
    // Only Video API 2+ is supported.
    private void updateWatchRatio(String videoId) {
        // Does nothing on API version 1. On version 2 it fetches one episode and writes its new
        // ratio into the matching cached episode, so only that ratio changes.
        if (mVideoApiVersion >= 2) {
            ConnectionManager.getVideoInfoV2(MainFragmentPagerActivity.VideoType.TVSHOW_EPISODE, videoId, new ConnectionManager.onGetVideoWatchRatioListener() {
                @Override
                public void onGetVideoWatchRatio(VideoV2Vo videoVo) {
                    // A response with no additional data counts as a ratio of 0.
                    float watchRatio = 0.0f;
                    if (videoVo.getAdditional() != null) {
                        watchRatio = videoVo.getAdditional().getWatchedRatio();
                    }
                    for (List<VideoVo> list : mEpisodeMap.values()) {
                        for (VideoVo video : list) {
                            // Stops at the first episode with this id, after one redraw; if no
                            // cached episode matches, nothing is redrawn.
                            if (videoId.equals(video.getId())) {
                                video.setWatchRatio(watchRatio);
                                mAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onGetError(int err) {
                    // Do nothing.
                }
            });
        }
    }
}
