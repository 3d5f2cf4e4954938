/*
 * Feeds an ExpandableListView with a TV show's episodes, grouped into one group per season.
 * setItems sorts the incoming items into TreeNode groups, and getGroupView and getChildView draw
 * season headers and episode rows from those groups. The last-watched id and season set by the
 * owner mark the matching header and row. Each row's shortcut opens a popup that either plays the
 * episode or sets it watched or unwatched through ConnectionManager. A progress dialog is shown
 * during the request, and cancelling the dialog aborts it. Taps on a row are passed to the
 * OnVideoItemClickListener that was set.
 */
package com.zalvono.dsvideo.tvshow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.main.VideoListBaseViewHolder;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TVShowExpandableGridAdapter extends BaseExpandableListAdapter
        implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Group value for one season number. getGroupView shows season 0 as the specials label and any
     * other number as a season title.
     */
    public static class SeasonItem {
        private final int season;

        public SeasonItem(int season) {
            this.season = season;
        }

        public int getSeason() {
            return season;
        }
    }

    /**
     * One list group: the season, plus its episodes in sorted order. setItems replaces the
     * children list with that season's own list.
     */
    public static class TreeNode {
        SeasonItem parent;
        List<VideoItem> children = new ArrayList<>();
    }

    //Menu item ids
    private static final int ACTION_PLAY = 1;
    /**
     * Item ids of the popup menu, which the menu click switch matches against.
     */
    private static final int ACTION_SET_WATCHED = 2;
    private static final int ACTION_SET_UNWATCHED = 3;

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Groups in ascending season order. Group and child positions used by the list, by
     * getGroupPosition and by getChildPosition all index into this list.
     */
    private final List<TreeNode> mTreeNodes = new ArrayList<>();

    /**
     * Written by the owner after setItems. They mark the header with the same season and the row
     * with the same id; the season defaults to -1.
     */
    private String mLastWatchId;

    private int mLastWatchSeason = -1;

    private OnVideoItemClickListener mListener;

    public interface OnVideoItemClickListener {
        void onVideoItemClick(VideoItem item);
    }

    public void setListener(OnVideoItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Reads the item from the AdapterView's own data at that position, not from mTreeNodes, and
     * hands it to the listener if one is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoItem item = (VideoItem) parent.getItemAtPosition(position);
        if (null != mListener) {
            mListener.onVideoItemClick(item);
        }
    }

    /**
     * Looks the episode up in the grouped data and reports it. Returning false lets the list go on
     * with its default child-click handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        VideoItem item = mTreeNodes.get(groupPosition).children.get(childPosition);
        if (null != mListener) {
            mListener.onVideoItemClick(item);
        }
        return false;
    }

    public TVShowExpandableGridAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Puts items into buckets by season, sorts the season numbers, and sorts each bucket with
     * VideoItem's own ordering before rebuilding mTreeNodes. Example: seasons 2,1,2,0 give the
     * groups [0], [1] and [2] with two items.
     */
    public void setItems (List<VideoItem> items) {
        List<Integer> itemSeins = new ArrayList<>();
        Map<Integer, List<VideoItem>> seinItems = new HashMap<>();
        for (VideoItem item : items) {
            int sein = item.getSeason();
            if (!seinItems.containsKey(sein)) {
                itemSeins.add(sein);
                seinItems.put(sein, new ArrayList<VideoItem>());
            }
            seinItems.get(sein).add(item);
        }
        Collections.sort(itemSeins);
        for (Map.Entry<Integer, List<VideoItem>> entry : seinItems.entrySet()) {
            Collections.sort(entry.getValue());
        }
        mTreeNodes.clear();
        for(int sein : itemSeins) {
            TreeNode group = new TreeNode();
            group.parent = new SeasonItem(sein);
            group.children = seinItems.get(sein);
            mTreeNodes.add(group);
        }

        notifyDataSetChanged();
    }

    public void setLastWatchId(String lastWatchId) {
        mLastWatchId = lastWatchId;
    }

    public void setLastWatchSeason(int lastWatchSeason) {
        mLastWatchSeason = lastWatchSeason;
    }

    /**
     * Returns the index of the group for that season, or 0 when there is none. That fallback lets
     * the caller expand the first group.
     */
    public int getGroupPosition(int season) {
        for (int i = 0; i < mTreeNodes.size(); i++) {
            if (mTreeNodes.get(i).parent.getSeason() == season) {
                return i;
            }
        }
        return 0;
    }

        /**
         * Linear search by id within one group. If the id is not there, it returns 0, so the first
         * episode gets selected.
         */
        public int getChildPosition(int groupPosition, String videoId) {
        TreeNode group = mTreeNodes.get(groupPosition);
        for (int i = 0; i < group.children.size(); i++) {
            if (group.children.get(i).getId().equals(videoId)) {
                return i;
            }
        }
        return 0;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mTreeNodes.get(groupPosition).children.get(childPosition);
    }

    /**
     * Ids are the plain positions within each group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mTreeNodes.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTreeNodes.get(groupPosition).parent;
    }

    @Override
    public int getGroupCount() {
        return mTreeNodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.episode_list_group_item, parent, false);
        }
        TextView season = convertView.findViewById(R.id.season);
        TextView episodes = convertView.findViewById(R.id.episodes);
        ImageView lastWatch = convertView.findViewById(R.id.last_watch);
        int seasonNum = mTreeNodes.get(groupPosition).parent.getSeason();
        // Season number 0 is labelled as specials rather than as "season 0".
        if (seasonNum == 0) {
            season.setText(mContext.getString(R.string.specials));
        } else {
            // The {0} placeholder in the string resource is replaced with the season number.
            season.setText(mContext.getString(R.string.season_title).replace("{0}", String.valueOf(seasonNum)));
        }

        // The header's last-watch icon appears only on the group whose season equals
        // mLastWatchSeason.
        if (seasonNum == mLastWatchSeason) {
            lastWatch.setVisibility(View.VISIBLE);
        } else {
            lastWatch.setVisibility(View.GONE);
        }

        int num = mTreeNodes.get(groupPosition).children.size();
        // The header shows how many episodes the season has, using the same {0} replacement.
        episodes.setText(mContext.getString(R.string.episode_number).replace("{0}", String.valueOf(num)));
        return convertView;
    }

    /**
     * Reuses a recycled row through its ViewHolder tag, sizes the poster, fills the text, and sets
     * the watch indicators, the last-watch icon, the shortcut handler and the poster image.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);
            holder = new ViewHolder();
            // init view holder
            holder.titleText = convertView.findViewById(androidx.media.R.id.title);
            holder.yearText = convertView.findViewById(R.id.year);
            holder.poster = convertView.findViewById(R.id.poster);
            holder.shortcut = convertView.findViewById(R.id.shortcut);
            holder.watchStatus = convertView.findViewById(R.id.watch_status);
            holder.lastWatch = convertView.findViewById(R.id.last_watch);
            holder.unwatchMark = convertView.findViewById(R.id.unwatch_mark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Common.VideoType videoType = Common.VideoType.TVSHOW_EPISODE;
        final VideoItem video = mTreeNodes.get(groupPosition).children.get(childPosition);
        // compute image size
        Common.Size size = Common.getListImageSize(mContext, videoType);
        // The poster's width and height come from Common for the episode type, centered vertically
        // in its FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // resize poster
        holder.poster.setLayoutParams(layoutParams);

        holder.titleText.setText(video.getTagline());
        String epi = mContext.getString(R.string.episode_title).replace("{0}", String.valueOf(video.getEpisode()));
        holder.yearText.setText(epi);

        // watch status
        if (video.getAdditional() == null) {
            // Without additional data there is no watch ratio, so both watch indicators are
            // hidden.
            holder.watchStatus.setVisibility(View.GONE);
            holder.unwatchMark.setVisibility(View.GONE);
        } else {
            float watchRatio = video.getAdditional().getWatchRatio();

            if (Common.gIsShowWatchRatio) {
                // The progress chart only appears for partial watches when the global setting is
                // on. Example: a ratio of 0.4 shows it, while 0 or 1 hide it.
                if (0 < watchRatio && watchRatio < 1) {
                    holder.watchStatus.setVisibility(View.VISIBLE);
                    Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
                } else {
                    holder.watchStatus.setVisibility(View.GONE);
                }
            } else {
                holder.watchStatus.setVisibility(View.GONE);
            }

            if (Common.gIsShowUnwatchMark) {
                // The unwatched mark appears only when the ratio is exactly 0 and the global
                // setting is on.
                if (watchRatio == 0) {
                    holder.unwatchMark.setVisibility(View.VISIBLE);
                } else {
                    holder.unwatchMark.setVisibility(View.GONE);
                }
            } else {
                holder.unwatchMark.setVisibility(View.GONE);
            }
        }

        // A null mLastWatchId never equals the id, so no row is marked when nothing has been
        // watched.
        if (video.getId().equals(mLastWatchId)) {
            holder.lastWatch.setVisibility(View.VISIBLE);
        } else {
            holder.lastWatch.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a recycled row acts on the episode it
        // currently shows and not on an earlier one.
        holder.shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(video, v, new VideoListBaseViewHolder.OnSetWatchRatioListener() {
                    @Override
                    public void onSetWatchRatio(boolean watched) {
                        // Runs only after the server confirms the change. It hides the chart and
                        // writes 1 or 0 into the item, so the next bind of this row draws the new
                        // state.
                        holder.watchStatus.setVisibility(View.GONE);
                        if (watched) {
                            video.getAdditional().setWatchRatio(1.0f);
                        } else {
                            video.getAdditional().setWatchRatio(0.0f);
                        }
                    }
                });
            }
        });

        // poster
        String uri = (null == video.getAdditional()) ?
                ConnectionManager.getPosterUri(video.getId(), videoType.toString()) :
                ConnectionManager.getPosterUri(video.getId(), videoType.toString(), video.getAdditional().getPosterMtime());
        // The poster URI includes the poster mtime when additional data exists. The decoded image
        // is limited to 720 by 720.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri))
                .setResizeOptions(new ResizeOptions(720, 720))
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
        holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.poster.setController(controller);

        return convertView;
    }

    /**
     * Always offers Play. The watched and unwatched entries depend on the item's ratio and on the
     * server's API version.
     */
    protected void showPopupMenu(final VideoItem video, View v, final VideoListBaseViewHolder.OnSetWatchRatioListener listener) {
        PopupMenu popup = new PopupMenu(mContext, v);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, ACTION_PLAY, Menu.NONE, R.string.play);

        // Stays at 1 if the version query throws IOException, which hides the watched and
        // unwatched entries.
        int maxAPIVersion = 1;
        try {
            String api = "SYNO.VideoStation.Movie";
            maxAPIVersion = ConnectionManager.getApiMaxVersion(api);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // watched is supported
        if (video.getAdditional() != null && maxAPIVersion >= 2) {
            // Both entries need additional data and an API version of at least 2.
            float watchRatio = video.getAdditional().getWatchRatio();
            // not fully watched
            if (0.0f <= watchRatio && watchRatio < 1.0f) {
                // Example ratios: 0 offers only "set watched", 0.5 offers both entries, and 1
                // offers only "set unwatched".
                menu.add(Menu.NONE, ACTION_SET_WATCHED, Menu.NONE, R.string.set_watched);
            }
            if (0.0f < watchRatio && watchRatio <= 1.0f) {
                menu.add(Menu.NONE, ACTION_SET_UNWATCHED, Menu.NONE, R.string.set_unwatched);
            }
        }

        final Common.VideoType type = Common.VideoType.TVSHOW_EPISODE;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each action starts its own request. Returning false leaves the click marked as
                // not consumed.
                switch (item.getItemId()) {
                    case ACTION_PLAY:
                        playVideo(type, video.getId());
                        break;
                    case ACTION_SET_WATCHED:
                        setWatched(true, video, listener);
                        break;
                    case ACTION_SET_UNWATCHED:
                        setWatched(false, video, listener);
                    default:
                }
                return false;
            }
        });
        popup.show();
    }

    // dedicated for episode
    private void playVideo(final Common.VideoType type, final String id) {
        // Requests full info for one episode and opens VideoInfoActivity with it. The dialog can
        // be cancelled, which aborts the request.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));

        final NetworkTask task = ConnectionManager.getVideoInfo(type, id, new ConnectionManager.VideoListListener() {
            @Override
            public void onGetVideoList(VideoItems items) {
                // Takes the first returned item, so the reply must hold at least one video.
                final VideoItem item = items.getVideos().get(0);
                Intent intent = new Intent(mContext, VideoInfoActivity.class);
                // The files extra is null when the item has no additional data.
                intent.putExtra("files", null == item.getAdditional() ? null : item.getAdditional().getFiles());
                intent.putExtra("video_title", item.getTitle());
                intent.putExtra("date", item.getDate());
                intent.putExtra("id", item.getId());
                if (null != item.getAdditional()) {
                    intent.putExtra("key_post_mtime", item.getAdditional().getPosterMtime());
                }
                intent.putExtra("type", type.toString());
                mContext.startActivity(intent);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onGetError(int error) {
                // Errors only close the dialog; nothing is shown to the user.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the dialog aborts the request, so no callback is expected to start
                // the activity afterwards.
                task.abort();
            }
        });

        // The dialog is shown after the request starts; each callback dismisses it only while it
        // is still showing.
        dialog.show();
    }

    // dedicated for episode
    private void setWatched(final boolean watched, final VideoItem video, final VideoListBaseViewHolder.OnSetWatchRatioListener listener) {
        // Sends the watched state for one episode. Only a successful reply calls the listener,
        // which updates the row and the item's ratio.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));

        final NetworkTask task  = ConnectionManager.setVideoIsWatched(Common.VideoType.TVSHOW_EPISODE, video.getId(), watched, new ConnectionManager.onSetVideoIsWatchedListener() {
            @Override
            public void onGetError(int error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSetVideoWatchRatio(BaseVo data) {
                if(listener != null) {
                    listener.onSetWatchRatio(watched);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling aborts the request, which keeps the row and the item unchanged.
                task.abort();
            }
        });

        dialog.show();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every episode row can be selected, which the fragment needs for setSelectedChild.
        return true;
    }

    /**
     * Holds a row's views, kept in the row's tag between binds. The poster field comes from
     * ImageViewHolder.
     */
    private static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        TextView yearText;

        ImageView watchStatus; // watch ratio
        ImageView lastWatch;
        ImageView unwatchMark;
        ImageView shortcut;
    }
}
