/*
 * Binds rows of a flat, single-section list of a folder's contents, using the same row layout and
 * rules as the sectioned adapter. Folders show a preview mosaic or a default icon with a file
 * count; videos show a poster, date, watch marks and a shortcut that opens the inherited popup
 * menu. The item list, context, library type and watch-ratio flag come from
 * FolderContentListAdapter through the constructor, and getView reads each row's item by position
 * from that list.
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

public class FolderThumbnailListAdapter extends FolderContentListAdapter {

    public FolderThumbnailListAdapter(Context context, Common.VideoType videoType, List<FolderContentVo.FolderContent> folderContentList) {
        super(context, videoType, folderContentList);
    }

    /**
     * Creates or reuses the row and its ViewHolder, then fills it from the item at position. Both
     * branches set the visibility of the preview layout, poster, shortcut and watch markers, so a
     * recycled row keeps nothing from the item it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Episode images are requested for TV show libraries, so TVSHOW is swapped for
        // TVSHOW_EPISODE before any image lookup.
        Common.VideoType videoType = mVideoType;
        if (videoType == Common.VideoType.TVSHOW) {
            videoType = Common.VideoType.TVSHOW_EPISODE;
        }

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView)convertView.findViewById(R.id.title);
            holder.yearText = (TextView)convertView.findViewById(R.id.year);
            holder.genreText = (TextView)convertView.findViewById(R.id.genre);
            holder.poster = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
            holder.shortcut = (ImageView)convertView.findViewById(R.id.shortcut);
            holder.watchStatus = (ImageView)convertView.findViewById(R.id.watch_status);
            holder.unwatchMark = (ImageView)convertView.findViewById(R.id.unwatch_mark);
            holder.previewLayout = (ViewGroup)convertView.findViewById(R.id.preview_layout);
            holder.preview1 = (SimpleDraweeView)convertView.findViewById(R.id.preview_image_1);
            holder.preview2 = (SimpleDraweeView)convertView.findViewById(R.id.preview_image_2);
            holder.preview3 = (SimpleDraweeView)convertView.findViewById(R.id.preview_image_3);
            holder.preview4 = (SimpleDraweeView)convertView.findViewById(R.id.preview_image_4);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // position must lie within mFolderContentList, since List.get throws for an out-of-range
        // index.
        final FolderContentVo.FolderContent folderContent = mFolderContentList.get(position);
        holder.titleText.setText(folderContent.getTitle());
        if (folderContent.getType().equals("folder")) {
            // Folder thumbnails use the FOLDER list size whatever the library type.
            Common.Size previewImageSize = Common.getListImageSize(Common.VideoType.FOLDER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    previewImageSize.getWidth(), previewImageSize.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL;

            List<PreviewVideo> previewVideos = folderContent.getPreviewVideos();
            PreviewImageHandler previewImageHandler = new PreviewImageHandler(mContext, videoType.toString(), previewVideos, previewImageSize);
            // With previews, the mosaic takes the FOLDER size and the poster is hidden; without
            // them, Glide loads the default folder drawable into the poster view, cached on disk.
            if (previewImageHandler.hasPreview()) {
                holder.previewLayout.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.poster.setVisibility(View.GONE);
                previewImageHandler.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
            } else {
                holder.poster.setLayoutParams(params);
                holder.previewLayout.setVisibility(View.GONE);
                holder.poster.setVisibility(View.VISIBLE);

                Glide.with(mContext).load(R.drawable.default_folder).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.poster);

            }
            // String.replace fills every "{0}" in the resource text with the count, so a folder of
            // 12 files shows 12 there.
            String fileText = mContext.getString(R.string.dir_files).replace("{0}", String.valueOf(folderContent.getFileCount()));
            holder.yearText.setText(fileText);
            holder.genreText.setVisibility(View.GONE);

            // watch status related
            holder.watchStatus.setVisibility(View.GONE);
            holder.unwatchMark.setVisibility(View.GONE);
            // shortcut related
            holder.shortcut.setVisibility(View.GONE);
        } else {
            holder.previewLayout.setVisibility(View.GONE);
            holder.poster.setVisibility(View.VISIBLE);

            Common.Size previewImageSize = Common.getListImageSize(videoType);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    previewImageSize.getWidth(), previewImageSize.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL;

            holder.poster.setLayoutParams(params);
            // Video rows show the video's date in the year slot, which requires
            // getAddition().getVideo() to be present.
            holder.yearText.setText(folderContent.getAddition().getVideo().getDate());
            holder.genreText.setVisibility(View.GONE);

            holder.shortcut.setVisibility(View.VISIBLE);
            // Reassigned on each bind so the shortcut of a recycled row acts on the current item.
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(folderContent, v);
                }
            });

            // The poster URI is built from the video id, the adjusted type and the video mtime,
            // and is loaded through a fresh Fresco controller.
            String posterUri = ConnectionManager.getPosterUri(folderContent.getAddition().getVideo().getId(), videoType.toString(), folderContent.getVideoMtime());
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(posterUri)).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.poster.setController(controller);

            // Without mHasWatchRatio both markers are hidden regardless of the item's ratio.
            if (mHasWatchRatio) {
                float watched_ratio = folderContent.getWatchRatio();
                // A ratio of 0.5 shows the chart, while 0 and 1 hide it; the global setting must
                // also allow it.
                if (Common.gIsShowWatchRatio && watched_ratio > 0 && watched_ratio < 1) {
                    holder.watchStatus.setVisibility(View.VISIBLE);
                    Common.drawWatchStatusChart(mContext, holder.watchStatus, watched_ratio, false);
                } else {
                    holder.watchStatus.setVisibility(View.GONE);
                }

                // Only a ratio of exactly 0 shows the unwatched mark, and only when that setting
                // is on.
                if (Common.gIsShowUnwatchMark && watched_ratio == 0) {
                    holder.unwatchMark.setVisibility(View.VISIBLE);
                } else {
                    holder.unwatchMark.setVisibility(View.GONE);
                }
            } else {
                holder.watchStatus.setVisibility(View.GONE);
                holder.unwatchMark.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Same view cache as the sectioned adapter; poster is inherited from ImageViewHolder.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        TextView yearText;
        TextView genreText;
        ImageView shortcut;
        ImageView watchStatus;
        ImageView unwatchMark;
        ViewGroup previewLayout;
        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;
    }
}
