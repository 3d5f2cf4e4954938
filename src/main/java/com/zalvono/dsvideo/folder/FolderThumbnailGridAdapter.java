/*
 * Binds each folder entry to a grid cell using one of two layouts. A folder cell shows a preview
 * mosaic built by PreviewImageHandler or a default folder picture. A video cell shows a poster
 * fetched from the server, an info strip, a shortcut button that opens a popup menu, and an
 * optional watch-progress chart. getItemViewType and getViewTypeCount keep the two layouts apart,
 * so a recycled view always carries the holder fields its branch reads. Cell sizes come from
 * Common.getGridImageSize using the parent's current width, and all images load through Glide.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

public class FolderThumbnailGridAdapter extends FolderContentListAdapter {

    public FolderThumbnailGridAdapter(Context context, Common.VideoType videoType, List<FolderContentVo.FolderContent> list) {
        super(context, videoType, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
        // A TVSHOW library is treated as TVSHOW_EPISODE for grid sizing and poster URIs; every
        // other type is used unchanged.
        final Common.VideoType videoType = (mVideoType == Common.VideoType.TVSHOW) ? Common.VideoType.TVSHOW_EPISODE : mVideoType ;
        // The type string is compared literally, so only exactly "folder" gets the folder layout
        // and anything else is drawn as a video; getType() must not return null or this throws.
        boolean isFolder = folderContent.getType().equals("folder");
        ViewHolder holder = null;

        // A view is inflated only when nothing is recycled; the holder goes into the view tag so
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (isFolder) {
                convertView = inflater.inflate(R.layout.folder_screenshot_grid_item, parent, false);

                // The preview fields are filled only for the folder layout and stay null in a
                // video cell, which is why the view-type split must match isFolder.
                holder.previewLayout = (ViewGroup) convertView.findViewById(R.id.preview_layout);
                holder.preview1 = (ImageView) convertView.findViewById(R.id.preview_image_1);
                holder.preview2 = (ImageView) convertView.findViewById(R.id.preview_image_2);
                holder.preview3 = (ImageView) convertView.findViewById(R.id.preview_image_3);
                holder.preview4 = (ImageView) convertView.findViewById(R.id.preview_image_4);
            } else {
                convertView = inflater.inflate(R.layout.thumbnail_grid_item, parent, false);
            }
            // These lookups run for both layouts, so any id missing from one layout leaves that
            // field null for cells of that kind.
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.poster = (ImageView) convertView.findViewById(R.id.poster);
            holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
            holder.infoLayout = convertView.findViewById(R.id.info_layout);
            holder.watchStatus = (ImageView)  convertView.findViewById(R.id.watch_status);
            holder.posterOuter = convertView.findViewById(R.id.poster_outer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleText.setText(folderContent.getTitle());

        if (isFolder) {
            // One params object sizes posterOuter and then whichever of the mosaic or the plain
            // poster is visible, so both fill the same centered box.
            Common.Size gridImageSize = Common.getGridImageSize(Common.VideoType.FOLDER, parent.getWidth());
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(gridImageSize.getWidth(), gridImageSize.getHeight());
            imageParams.gravity = Gravity.CENTER;
            holder.posterOuter.setLayoutParams(imageParams);

            List<PreviewVideo> previewVideos = folderContent.getPreviewVideos();
            PreviewImageHandler pih = new PreviewImageHandler(mContext, videoType.toString(), previewVideos);
            // Both visibilities are set on every bind because a recycled folder cell may still
            // show the other state from its previous item.
            if(pih.hasPreview()) {
                holder.previewLayout.setLayoutParams(imageParams);

                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.poster.setVisibility(View.GONE);

                pih.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
            } else {
                holder.poster.setLayoutParams(imageParams);

                holder.previewLayout.setVisibility(View.GONE);
                holder.poster.setVisibility(View.VISIBLE);

                // Without previews the cell falls back to the bundled default folder drawable.
                Glide.with(mContext)
                    .load(R.drawable.default_folder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL )
                    .into(holder.poster);
            }
        } else {
            // Video cells are sized with the mapped type, so a TV show grid uses episode
            // dimensions.
            Common.Size gridImageSize = Common.getGridImageSize(videoType, parent.getWidth());
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(gridImageSize.getWidth(), gridImageSize.getHeight());
            imageParams.gravity = Gravity.CENTER;
            holder.posterOuter.setLayoutParams(imageParams);
            holder.poster.setLayoutParams(imageParams);

            // The info strip takes the image width, sits at its bottom center and gets its height
            // from its content.
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(gridImageSize.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            holder.infoLayout.setLayoutParams(textParams);
            holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

            // Records which position this holder now shows, so the delayed reload below can tell
            // whether the view was recycled for another item.
            holder.boundPosition = position;
            // Every non-folder entry is expected to carry an addition with a video; a null on that
            // chain throws here.
            final String uri = ConnectionManager.getPosterUri(folderContent.getAddition().getVideo().getId(), videoType.toString());
            Glide.with(mContext)
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(new ColorDrawable(Color.BLACK))
            .into(holder.poster);

            // For example, with 10 entries only position 9 schedules the extra load.
            if (mFolderContentList.size()-1 == position) {     // Only for the last item
                // Load the poster of the last item once more after a short delay
                final ViewHolder lastHolder = holder;
                final int lastPosition = position;
                // The runnable runs on the poster view's message queue 200 ms later and loads the
                // same URI again, this time without the black placeholder.
                holder.poster.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the holder has since been bound to another position, loading now
                        // would put this poster into a different item's cell, so the reload is
                        // dropped.
                        if (lastHolder.boundPosition != lastPosition) {
                            return;
                        }
                        try {
                            Glide.with(mContext)
                                .load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(lastHolder.poster);
                        } catch (Exception e) {
                            // Failures of the delayed load are ignored
                        }
                    }
                }, 200);
            }

            // The listener is replaced on every bind so the menu always gets the item currently
            // shown, not the one the recycled view held first.
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(folderContent, v);
                }

            });

            // The chart needs both this adapter's flag and the global setting; in every other case
            // the indicator is hidden so a recycled cell loses any old chart.
            if(mHasWatchRatio && Common.gIsShowWatchRatio) {
                float ratio = folderContent.getWatchRatio();
                // Only partial progress is drawn: a ratio of 0.4 shows the chart, while 0 and 1
                // hide it.
                if(ratio>0 && ratio<1) {
                    holder.watchStatus.setVisibility(View.VISIBLE);
                    Common.drawWatchStatusChart(mContext, holder.watchStatus, ratio, false);
                } else {
                    holder.watchStatus.setVisibility(View.GONE);
                }
            } else {
                holder.watchStatus.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Must split entries exactly like getView's isFolder test so the list only hands back a
        // convertView of the matching layout.
        FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
        return folderContent.getType().equals("folder") ? TYPE_FOLDER : TYPE_VIDEO;
    }

    @Override
    public int getViewTypeCount() {
        // The inherited TYPE_COUNT has to cover every value getItemViewType can return.
        return TYPE_COUNT;
    }

    /**
     * poster is not declared here and comes from ImageViewHolder; boundPosition starts at -1,
     * which matches no real position, until a video bind sets it.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        TextView dateText;
        View infoLayout;
        ImageView shortcut;
        ViewGroup previewLayout;
        ImageView preview1;
        ImageView preview2;
        ImageView preview3;
        ImageView preview4;
        ImageView watchStatus;
        View posterOuter;
        int boundPosition = -1;
    }
}
