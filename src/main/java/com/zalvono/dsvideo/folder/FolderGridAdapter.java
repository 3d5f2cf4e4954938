/*
 * Binds folder content items into grid cells, inflating one of two layouts depending on whether an
 * item is a folder or a video. Folders show either a four-image preview built by
 * PreviewImageHandler or a default folder image. Videos show a poster loaded through Fresco, a
 * title band, a shortcut button that opens the popup menu, and optional watch-progress markers.
 * The view type reported for each position keeps recycled cells on the matching layout, so a
 * holder reused for a folder has its preview views. Cell sizes come from Common's grid image size
 * for the parent's current width.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

public class FolderGridAdapter extends FolderContentListAdapter {

    /**
     * Caches the views of one cell. The preview fields are filled only for folder layouts and stay
     * null in video cells, and poster is inherited from ImageViewHolder.
     */
    static class ViewHolder extends ImageViewHolder {
        ViewGroup previewLayout;
        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;

        TextView titleText;
        TextView dateText;

        View infoLayout;
        ImageView watchStatus;
        ImageView unwatchMark;
        View posterOuter;
        ImageView shortcut;
    }

    public FolderGridAdapter(Context context, Common.VideoType videoType, List<FolderContentVo.FolderContent> objects) {
        super(context, videoType, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
        // Items in a TV show library are treated as episodes, so the poster request and the cell
        // size use TVSHOW_EPISODE; other types pass through unchanged.
        final Common.VideoType videoType = mVideoType == Common.VideoType.TVSHOW ? Common.VideoType.TVSHOW_EPISODE : mVideoType;

        final ViewHolder holder;
        boolean isFolder = folderContent.getType().equals("folder");

        // A new cell is inflated only when no recycled one is given. Because getItemViewType
        // separates folders from videos, a recycled convertView already has the layout that
        // matches isFolder.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (isFolder) {
                convertView = inflater.inflate(R.layout.folder_screenshot_grid_item, parent, false);
                holder.previewLayout = (ViewGroup) convertView.findViewById(R.id.preview_layout);
                holder.preview1 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_1);
                holder.preview2 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_2);
                holder.preview3 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_3);
                holder.preview4 = (SimpleDraweeView) convertView.findViewById(R.id.preview_image_4);
            }
            else {
                convertView = inflater.inflate(R.layout.thumbnail_grid_item, parent, false);
            }
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.poster = (SimpleDraweeView) convertView.findViewById(R.id.poster);
            holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
            holder.infoLayout = convertView.findViewById(R.id.info_layout);
            holder.watchStatus = (ImageView) convertView.findViewById(R.id.watch_status);
            holder.unwatchMark = (ImageView) convertView.findViewById(R.id.unwatch_mark);

            holder.posterOuter = convertView.findViewById(R.id.poster_outer);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleText.setText(folderContent.getTitle());

        if (isFolder) {
            // Folder cells are always sized as FOLDER, whatever the library's video type.
            final Common.Size gridImageSize = Common.getGridImageSize(Common.VideoType.FOLDER, parent.getWidth());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gridImageSize.getWidth(), gridImageSize.getHeight());
            params.gravity = Gravity.CENTER;
            holder.posterOuter.setLayoutParams(params);

            List<PreviewVideo> previewVideos = folderContent.getPreviewVideos();
            PreviewImageHandler previewHandler = new PreviewImageHandler(mContext, videoType.toString(), previewVideos, gridImageSize);

            // The preview grid and the single poster are toggled against each other. Both
            // visibilities are set explicitly because a recycled cell keeps whatever the previous
            // item left.
            if (previewHandler.hasPreview()) {
                holder.previewLayout.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.poster.setVisibility(View.GONE);

                previewHandler.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
            }
            else {
                holder.poster.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.GONE);
                holder.poster.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(R.drawable.default_folder)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.poster);
            }
        }
        else {
            final Common.Size gridImageSize = Common.getGridImageSize(videoType, parent.getWidth());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gridImageSize.getWidth(), gridImageSize.getHeight());
            params.gravity = Gravity.CENTER;

            holder.posterOuter.setLayoutParams(params);
            holder.poster.setLayoutParams(params);

            // The info band spans the poster width but only its own content height, pinned to the
            // bottom centre of the cell.
            params = new FrameLayout.LayoutParams(gridImageSize.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            holder.infoLayout.setLayoutParams(params);
            holder.infoLayout.setBackgroundResource(R.drawable.bg_name);

            // The poster URI is built from the video id, the effective type and the item's
            // getVideoMtime value, so a different mtime gives a different request URI.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ConnectionManager.getPosterUri(
                    folderContent.getAddition().getVideo().getId(), videoType.toString(), folderContent.getVideoMtime()))).build();
            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.poster.setController(draweeController);

            // The listener is replaced on every bind because it captures this position's item.
            // Keeping an old one would open the menu for whichever item the cell showed before.
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(folderContent, v);
                }
            });

            if (mHasWatchRatio) {
                float watchRatio = folderContent.getWatchRatio();
                // The progress chart shows only for partial views. A ratio of 0.4 draws the chart,
                // while 0 and 1.0 hide it; the unwatched mark below shows only for exactly 0.
                if (Common.gIsShowWatchRatio && watchRatio > 0 && watchRatio < 1.0f) {
                    holder.watchStatus.setVisibility(View.VISIBLE);
                    Common.drawWatchStatusChart(mContext, holder.watchStatus, watchRatio, false);
                }
                else {
                    holder.watchStatus.setVisibility(View.GONE);
                }

                if (Common.gIsShowUnwatchMark && watchRatio == 0) {
                    holder.unwatchMark.setVisibility(View.VISIBLE);
                }
                else {
                    holder.unwatchMark.setVisibility(View.GONE);
                }
            }
            else {
                // Without watch-ratio data, both markers are hidden so a recycled cell does not
                // keep markers from another item.
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatchMark.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // This must classify items exactly as getView does, by the type string "folder", or a cell
        // could be reused with the wrong layout.
        final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
        if (folderContent.getType().equals("folder"))
            return TYPE_FOLDER;
        else
            return TYPE_VIDEO;
    }

    @Override
    public int getViewTypeCount() {
        // TYPE_COUNT must exceed both TYPE_FOLDER and TYPE_VIDEO, since the framework keeps a
        // separate recycle pool for each type in that range.
        return TYPE_COUNT;
    }
}
