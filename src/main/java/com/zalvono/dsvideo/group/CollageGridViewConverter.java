/*
 * Binds a group to a grid cell and reuses the ViewHolder tagged on recycled views.
 * convertCollageView sizes the cell from the parent's width, then shows either a Fresco preview
 * collage built by PreviewImageHandler or a default bitmap; it also sets the title and hides the
 * icon and shortcut. convertCollectionCollageView calls convertCollageView first and then adds
 * collection details on top: shortcut visibility, share badge, its own default poster, display
 * title and thumbnail icon. Every field a caller might change is set again on each call, so
 * recycled cells carry no state over from the item they showed before.
 */
package com.zalvono.dsvideo.group;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.folder.PreviewImageHandler;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

public class CollageGridViewConverter {

    public static View convertCollageView(Common.VideoType type, Context ctx, GroupVo.Group collage, final int pos, View convert, ViewGroup parent, View.OnClickListener shortcutListener) {
        ViewHolder holder;
        // A new view is inflated only when there is none to recycle, and its children are looked
        // up once and cached in the holder stored as the view's tag.
        if (convert == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convert = inflater.inflate(R.layout.collection_grid_item, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convert.findViewById(R.id.title);
            holder.icon = (ImageView) convert.findViewById(R.id.icon);
            holder.poster = (ImageView) convert.findViewById(R.id.poster);
            holder.shortcut = (ImageView) convert.findViewById(R.id.shortcut);
            holder.shareStatus = (ImageView) convert.findViewById(R.id.share_status);
            holder.posterOuter = convert.findViewById(R.id.poster_outer);

            holder.previewLayout = (ViewGroup) convert.findViewById(R.id.preview_layout);
            holder.preview1 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_1);
            holder.preview2 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_2);
            holder.preview3 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_3);
            holder.preview4 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_4);

            convert.setTag(holder);
        } else {
            holder = (ViewHolder) convert.getTag();
        }

        // Reset first because a recycled cell may still show an earlier badge; only
        // convertCollectionCollageView turns it back on.
        holder.shareStatus.setVisibility(View.GONE);

        // The cell size depends on the parent's current width and the video type; the same
        // centered params are applied to the outer frame and to whichever of the collage or the
        // poster is shown.
        Common.Size size = Common.getGridImageSize(type, parent.getWidth());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        params.gravity = Gravity.CENTER;

        holder.posterOuter.setLayoutParams(params);

        List<PreviewVideo> previewVideos = collage.getPreviewVideos();
        // The handler receives the same size, so each collage view's max size is a fraction of
        // this cell.
        PreviewImageHandler handler = new PreviewImageHandler(ctx, type.toString(), previewVideos, size);
        if (handler.hasPreview()) {
            holder.previewLayout.setLayoutParams(params);
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.poster.setVisibility(View.GONE);

            handler.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
        } else {
            holder.poster.setLayoutParams(params);
            holder.previewLayout.setVisibility(View.GONE);
            holder.poster.setVisibility(View.VISIBLE);

            // The default bitmap is decoded at a square of the minimum thumbnail width, which
            // keeps its memory use small whatever the cell size.
            int minSize = (int) ctx.getResources().getDimension(R.dimen.thumbnail_grid_mix_min_width);
            holder.poster.setImageBitmap(Utils.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.default_playlist, minSize, minSize));
        }

        holder.titleText.setText(collage.getTitle());
        holder.icon.setVisibility(View.GONE);
        holder.shortcut.setVisibility(View.GONE);
        // The listener is attached even while the shortcut is hidden, so the collection variant
        // only has to make it visible.
        holder.shortcut.setOnClickListener(shortcutListener);

        return convert;
    }

    /**
     * The shortcut is hidden for share-list collections, and hidden for built-in collections
     * unless isManager is true; it is visible in every other case.
     */
    public static View convertCollectionCollageView(Common.VideoType type, Context ctx, final boolean isManager, CollectionListVo.Collection collection, final int pos, View convert, ViewGroup parent, View.OnClickListener shortcutListener) {
        convert = convertCollageView(type, ctx, collection, pos, convert, parent, shortcutListener);
        ViewHolder holder = (ViewHolder) convert.getTag();
        boolean isEnableSharing = collection.isEnableSharing();
        if (collection.isShareListCollection()) {
            holder.shortcut.setVisibility(View.GONE);
        } else if (!isManager && collection.isBuildInCollection()) {
            holder.shortcut.setVisibility(View.GONE);
        } else {
            holder.shortcut.setVisibility(View.VISIBLE);
        }

        // A badge appears only when sharing is on and the user is a manager. "valid" shows the
        // sharing icon, "invalid" or "expired" shows the failure icon, and "none" hides it. Any
        // other status keeps the GONE set in convertCollageView.
        if (isEnableSharing && isManager) {
            String shareStatus = collection.getShareStatus();
            if ("valid".equals(shareStatus)) {
                holder.shareStatus.setImageResource(R.drawable.icon_sharing);
                holder.shareStatus.setVisibility(View.VISIBLE);
            } else if ("invalid".equals(shareStatus) || "expired".equals(shareStatus)) {
                holder.shareStatus.setImageResource(R.drawable.icon_sharing_fail);
                holder.shareStatus.setVisibility(View.VISIBLE);
            } else if ("none".equals(shareStatus)) {
                holder.shareStatus.setVisibility(View.GONE);
            }
        } else {
            holder.shareStatus.setVisibility(View.GONE);
        }

        // The size is worked out again for the COLLECTION type. These params have no gravity and
        // are used only on the default-poster path; when previews exist, the collage from
        // convertCollageView is kept unchanged.
        Common.Size size = Common.getGridImageSize(Common.VideoType.COLLECTION, parent.getWidth());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        List<PreviewVideo> previewVideos = collection.getPreviewVideos();
        // Built with the same preview list as in convertCollageView, so hasPreview gives the same
        // answer; only that check is used here.
        PreviewImageHandler handler = new PreviewImageHandler(ctx, Common.VideoType.COLLECTION.toString(), previewVideos, size);
        if (!handler.hasPreview()) {
            holder.poster.setLayoutParams(params);
            holder.previewLayout.setVisibility(View.GONE);
            holder.poster.setVisibility(View.VISIBLE);
            int minSize = (int) ctx.getResources().getDimension(R.dimen.thumbnail_grid_mix_min_width);
            // Replaces the generic default_playlist bitmap set by convertCollageView with the
            // collection's own default poster resource.
            holder.poster.setImageBitmap(Utils.decodeSampledBitmapFromResource(ctx.getResources(), collection.getDefaultPoster(), minSize, minSize));
        }

        holder.titleText.setText(collection.getDisplayTitle());
        // A resource id of 0 means the collection has no thumbnail icon, so the icon view is
        // hidden.
        if (collection.getThumbnailIconRes() != 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(collection.getThumbnailIconRes());
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        return convert;
    }

    /**
     * Caches the child views of one grid cell, stored as the cell's tag so recycled views skip
     * findViewById.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        ImageView icon;
        ImageView shareStatus;
        ImageView poster;
        ImageView shortcut;
        View posterOuter;

        ViewGroup previewLayout;
        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;
    }

}
