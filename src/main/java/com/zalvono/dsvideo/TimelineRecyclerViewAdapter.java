/*
 * Flattens timeline groups into one list of header and video rows and shows them in a
 * RecyclerView. setTimelineItems builds the list, and getItemViewType reports each row's kind so
 * that onCreateViewHolder inflates the matching layout. onBindViewHolder then fills it: headers
 * get a title and a focus tint. Videos get a fixed-size poster loaded through Fresco, a click
 * forwarded to the listener, and optional watch-progress and unwatched markers. Whether those
 * markers can appear at all is decided once in the constructor from the server's API version.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.zalvono.dsvideo.main.timeline.TimelineItem;
import com.zalvono.dsvideo.net.ConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimelineRecyclerViewAdapter extends RecyclerView.Adapter<TimelineRecyclerViewAdapter.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_VIDEO = 1;

    /**
     * Stays null until the first non-null list arrives; until then the adapter reports zero rows.
     */
    private List<GirdViewItem> mItems;

    private OnRecyclerViewItemClickListener mListener;

    private Common.VideoType mVideoType;

    private Context mContext;
    /**
     * Becomes true only when the server reports version 2 or higher for the home video API; it
     * stays false if that query throws IOException.
     */
    private boolean mHasWatchRatio = false;

    public TimelineRecyclerViewAdapter(Context context, Common.VideoType videoType) {
        mContext = context;
        mVideoType = videoType;
        try {
            int apiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.HomeVideo");
            if (apiVersion >= 2) {
                mHasWatchRatio = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOnRecyclerViewItemClickListener (OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setTimelineItems(List<TimelineItem> timelineItems) {
        // A null list returns early and keeps whatever rows were there before.
        if (timelineItems == null) return;

        // Example: groups with 2 and 1 videos become header, video, video, header, video, which is
        // five rows in total.
        List<GirdViewItem> items = new ArrayList<>();
        for (TimelineItem sessionItem : timelineItems) {
            items.add(GirdViewItem.createHeader(sessionItem.getGroupTitle()));
            for (VideoItem videoItem : sessionItem.getVideos()) {
                items.add(GirdViewItem.createVideo(videoItem));
            }
        }

        // The old list is replaced rather than edited, and the RecyclerView is not notified here;
        // callers such as the fragment's setTimelineItems do that themselves.
        mItems = new ArrayList<>();
        mItems.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        View v;

        // A view type other than header or video leaves holder null.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_title, parent, false);
                holder = ViewHolder.createHeader(v);
                break;
            case VIEW_TYPE_VIDEO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_grid_item, parent, false);
                holder = ViewHolder.createVideo(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        GirdViewItem item = mItems.get(position);

        switch (item.viewType) {
            case VIEW_TYPE_HEADER:
                // Headers take focus but no clicks. Gaining focus shows a white tint at alpha
                // 0x20, and losing it restores a transparent background.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setFocusable(true);
                holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            holder.itemView.setBackgroundColor(0x20FFFFFF);
                        }
                        else {

                            holder.itemView.setBackground(new ColorDrawable(0));
                        }
                    }
                });
                holder.titleText.setText(item.title);
                break;
            case VIEW_TYPE_VIDEO:
                final VideoItem video = item.videoItem;

                // The holder is passed along with the video so that the fragment can read the
                // adapter position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) mListener.onItemClick(holder, video);
                    }
                });

                //set item focusable
                holder.itemView.setFocusable(true);
                holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            holder.itemView.setBackgroundResource(R.drawable.bg_download);
                        }
                        else {
                            holder.itemView.setBackground(new ColorDrawable(0));
                        }
                    }
                });

                holder.titleText.setText(video.getTitle());
                // Every video cell gets the same size for the library's type. That size is applied
                // centred to both the outer frame and the poster, and the name strip matches the
                // width and sits at the bottom.
                Common.Size size = Common.getGridImageSize(mVideoType, 0);

                FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
                l.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                holder.posterOuter.setLayoutParams(l);
                holder.poster.setLayoutParams(l);

                FrameLayout.LayoutParams infoLayoutLP = new FrameLayout.LayoutParams(
                        size.getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                infoLayoutLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                holder.infoLayout.setLayoutParams(infoLayoutLP);
                holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

                // load video poster
                Uri uri = Uri.parse(
                        (video.getAdditional() == null) ?
                        ConnectionManager.getPosterUri(video.getId(), mVideoType.toString()) :
                        ConnectionManager.getPosterUri(video.getId(), mVideoType.toString(), video.getAdditional().getPosterMtime())
                );
                // When additional data exists, the poster mtime is included in the URI. The image
                // is cropped to fill the fixed-size frame.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
                holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.poster.setController(controller);

                // Every branch below sets visibility explicitly because recycled holders keep the
                // previous row's state.
                holder.shortcut.setVisibility(View.GONE);

                // Example: a watch ratio of 0.4 with the watch-ratio setting on draws the progress
                // chart. A ratio of 0 or 1 hides the chart, and 0 shows the unwatched mark instead
                // when that setting is on.
                if (mHasWatchRatio && video.getAdditional() != null) {
                    float watchRatio = video.getAdditional().getWatchRatio();

                    if (Common.gIsShowWatchRatio) {

                        if (watchRatio > 0 && watchRatio < 1) {
                            holder.watchStatus.setVisibility(View.VISIBLE);
                            Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
                        }
                        else {
                            holder.watchStatus.setVisibility(View.GONE);
                        }

                    } else {
                        holder.watchStatus.setVisibility(View.GONE);
                    }

                    if (Common.gIsShowUnwatchMark) {

                        if (watchRatio == 0) {
                            holder.unwatchMark.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.unwatchMark.setVisibility(View.GONE);
                        }

                    } else {
                        holder.unwatchMark.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.watchStatus.setVisibility(View.GONE);
                    holder.unwatchMark.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero before any list is set, so the RecyclerView never asks for a row of a null
        // list.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The grid fragment's span lookup also uses this to give headers the full width.
        return mItems.get(position).viewType;
    }

    /**
     * One holder class serves both layouts; only the fields filled by its factory are non-null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView dateText;
        SimpleDraweeView poster;
        ImageView shortcut;
        View infoLayout;
        Object item;
        ImageView watchStatus;
        View posterOuter;
        ImageView unwatchMark;

        /**
         * A header holder fills only titleText, so it must never be bound as a video row.
         */
        public static ViewHolder createHeader(View v) {
            ViewHolder holder = new ViewHolder(v);
            holder.titleText = (TextView) v.findViewById(R.id.season_title);
            return holder;
        }

        public static ViewHolder createVideo(View v) {
            ViewHolder holder = new ViewHolder(v);
            holder.titleText = (TextView) v.findViewById(R.id.title);
            holder.dateText = (TextView) v.findViewById(R.id.date);
            holder.poster = (SimpleDraweeView) v.findViewById(R.id.poster);
            holder.shortcut = (ImageView) v.findViewById(R.id.shortcut);
            holder.infoLayout = v.findViewById(R.id.info_layout);
            holder.watchStatus = (ImageView) v.findViewById(R.id.watch_status);
            holder.posterOuter = v.findViewById(R.id.poster_outer);
            holder.unwatchMark = (ImageView) v.findViewById(R.id.unwatch_mark);
            return holder;
        }

        private ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * One flat row: viewType tells whether title (header) or videoItem (video) is the field that
     * is set.
     */
    public static class GirdViewItem {
        int viewType;
        String title;
        VideoItem videoItem;

        private GirdViewItem() {}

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
