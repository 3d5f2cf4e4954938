/*
 * Shows a list of videos in a RecyclerView as one header row followed by one poster tile per
 * video. setVideoList wraps each video in a GirdViewItem tagged with a view type. getItemViewType
 * reads that tag, so onCreateViewHolder inflates the matching layout through the matching
 * ViewHolder factory, and onBindViewHolder fills the holder from the same item. Poster size
 * depends on the video type given to the constructor. The watch-progress chart shows only when the
 * server API version check made at construction and the global Common.gIsShowWatchRatio flag both
 * allow it, and clicks on video tiles go to the listener set through
 * setOnRecyclerViewItemClickListener.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.net.ConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter<VideoRecyclerViewAdapter.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_VIDEO = 1;

    private List<GirdViewItem> mItems;

    private OnRecyclerViewItemClickListener mListener;
    private Context mContext;
    private Common.VideoType mVideoType;
    /**
     * Stays false unless the constructor's API version check succeeds; an IOException from that
     * check leaves it false.
     */
    private boolean mHasWatchRatio = false;

    public VideoRecyclerViewAdapter(Context context, Common.VideoType videoType) {

        mContext = context;
        mVideoType = videoType;
        try {
            // True when the server reports version 2 or higher for this API; for example, a
            // maximum version of 1 gives false and hides every watch chart.
            mHasWatchRatio = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.HomeVideo") >= 2 ? true : false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    /**
     * A null list returns early and keeps the previous items. Otherwise mItems is rebuilt with the
     * header at position 0, so video i ends up at adapter position i + 1.
     */
    public void setVideoList(List<VideoItem> videoList) {

        if(videoList  == null) return;

        final ArrayList<GirdViewItem> tempVideoList = new ArrayList<>();

        for(VideoItem item : videoList) {
            tempVideoList.add(GirdViewItem.createVideo(item));
        }

        mItems = new ArrayList<>();
        // The header is always added, so an empty video list still gives one row.
        mItems.add(GirdViewItem.createHeader("Test Title"));
        mItems.addAll(tempVideoList);
    }

    @Override
    public VideoRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        VideoRecyclerViewAdapter.ViewHolder holder = null;

        // viewType comes from getItemViewType; any value other than the two constants leaves
        // holder null.
        switch (viewType) {

            case VIEW_TYPE_HEADER:

                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_title, parent, false);
                holder = VideoRecyclerViewAdapter.ViewHolder.createHeader(root);
                break;

            case VIEW_TYPE_VIDEO:

                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_grid_item, parent, false);
                holder = VideoRecyclerViewAdapter.ViewHolder.createVideo(root);
                break;
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(final VideoRecyclerViewAdapter.ViewHolder holder, int position) {

        GirdViewItem item = mItems.get(position);
        switch (item.viewType) {

            case VIEW_TYPE_HEADER:

                // Header rows are not clickable, so any listener is cleared.
                holder.itemView.setOnClickListener(null);
                holder.titleText.setText(item.title);
                break;

            case VIEW_TYPE_VIDEO:

                final VideoItem video = item.videoItem;

                // The listener captures the holder and video of this bind, and rebinding a
                // recycled holder replaces it. If mListener is null when the click happens, the
                // click is ignored.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemClick(holder, video);
                        }
                    }
                });

                holder.titleText.setText(video.getTitle());

                // Poster width and height depend on the video type given to the constructor, so
                // every tile in this adapter has the same size.
                Common.Size posterSize = Common.getGridImageSize(mVideoType, 0);
                // The same centred params object is applied to both the outer frame and the
                // poster.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(posterSize.getWidth(), posterSize.getHeight());
                params.gravity = Gravity.CENTER;

                holder.posterOuter.setLayoutParams(params);
                holder.poster.setLayoutParams(params);

                // The info strip takes the poster's width and its own height, and sits at the
                // bottom of the tile.
                params = new FrameLayout.LayoutParams(posterSize.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                holder.infoLayout.setLayoutParams(params);
                holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

                // Fresco loads the poster from a URI built from the video id and the video type
                // name.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(ConnectionManager.getPosterUri(video.getId(), mVideoType.toString())))
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .build();

                holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.poster.setController(controller);
                holder.shortcut.setVisibility(View.GONE);

                if (mHasWatchRatio && Common.gIsShowWatchRatio) {

                    float ratio = video.getAdditional().getWatchRatio();
                    // The chart shows only for partly watched videos: a ratio of 0.4 shows it,
                    // while 0 (unwatched) or 1 (finished) hide it. Every branch sets the
                    // visibility, so a recycled holder never keeps an earlier chart.
                    if (ratio > 0 && ratio < 1f) {

                        holder.watchStatus.setVisibility(View.VISIBLE);
                        Common.drawWatchStatusChart(mContext, holder.watchStatus, ratio, false);
                    } else {

                        holder.watchStatus.setVisibility(View.GONE);
                    }
                } else {

                    holder.watchStatus.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setVideoList has received a non-null list.
        if(mItems != null)
            return mItems.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // There is no null check here. This relies on getItemCount returning 0 before any items
        // are set, so no position is requested then.
        return mItems.get(position).viewType;
    }

    /**
     * Holds the views of one row. Header holders fill only titleText and leave the other view
     * fields null, and onBindViewHolder reads only titleText for headers.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView dateText;
        SimpleDraweeView poster;
        ImageView shortcut;
        ImageView watchStatus;
        View posterOuter;
        View infoLayout;
        Object item;

        private ViewHolder(final View itemView) {

            super(itemView);
        }

        public static VideoRecyclerViewAdapter.ViewHolder createHeader(View view) {

            ViewHolder holder = new ViewHolder(view);
            holder.titleText = (TextView)view.findViewById(R.id.season_title);
            return holder;
        }

        public static VideoRecyclerViewAdapter.ViewHolder createVideo(View view) {

            ViewHolder holder = new ViewHolder(view);
            holder.titleText = (TextView)view.findViewById(R.id.title);
            holder.dateText = (TextView)view.findViewById(R.id.date);
            holder.poster = (SimpleDraweeView)view.findViewById(R.id.poster);
            holder.shortcut = (ImageView)view.findViewById(R.id.shortcut);
            holder.infoLayout = view.findViewById(R.id.info_layout);
            holder.watchStatus = (ImageView) view.findViewById(R.id.watch_status);
            holder.posterOuter = view.findViewById(R.id.poster_outer);
            return holder;
        }
    }

    /**
     * Row model: a header row uses title and a video row uses videoItem, chosen by viewType.
     */
    public static class GirdViewItem {

        int viewType;
        String title;
        VideoItem videoItem;

        private GirdViewItem() {
        }

        public static GirdViewItem createHeader(String title) {

            GirdViewItem item = new GirdViewItem();
            item.viewType = VIEW_TYPE_HEADER;
            item.title = title;
            return item;
        }

        public static GirdViewItem createVideo(VideoItem videoItem) {

            GirdViewItem item = new GirdViewItem();
            item.viewType = VIEW_TYPE_VIDEO;
            item.videoItem = videoItem;
            return item;
        }
    }
}
