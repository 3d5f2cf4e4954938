/*
 * Binds a group to a list row (thumbnail_list_item), reusing the holder tagged on recycled rows.
 * It works like the grid converter, but the image size comes from the list image size for the type
 * instead of the parent's width. The row shows either a preview collage or a default bitmap, the
 * title is set, and the genre, year and shortcut are hidden on every call.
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
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

public class CollageListViewConverter {
    public static View convertCollageView(Common.VideoType type, Context ctx, final GroupVo.Group collage, final int pos, View convert, ViewGroup parent, View.OnClickListener shortcutListener) {
        ViewHolder holder;
        // Inflates and caches child views only when there is no recycled row; otherwise the holder
        // comes from the tag.
        if (convert == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convert = inflater.inflate(R.layout.thumbnail_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convert.findViewById(R.id.title);
            holder.yearText = (TextView) convert.findViewById(R.id.year);
            holder.genreText = (TextView) convert.findViewById(R.id.genre);
            holder.poster = (SimpleDraweeView) convert.findViewById(R.id.thumbnail);
            holder.shortcut = (ImageView) convert.findViewById(R.id.shortcut);
            holder.watchStatus = (ImageView) convert.findViewById(R.id.watch_status);
            holder.previewLayout = (ViewGroup) convert.findViewById(R.id.preview_layout);
            holder.preview1 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_1);
            holder.preview2 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_2);
            holder.preview3 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_3);
            holder.preview4 = (SimpleDraweeView) convert.findViewById(R.id.preview_image_4);

            convert.setTag(holder);
        } else {
            holder = (ViewHolder) convert.getTag();
        }

        holder.genreText.setVisibility(View.GONE);


        // Unlike the grid variant, this size depends only on the context and the type, so every
        // row gets the same thumbnail box.
        Common.Size size = Common.getListImageSize(ctx, type);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        params.gravity = Gravity.CENTER;

        List<PreviewVideo> previewVideos = collage.getPreviewVideos();
        // The handler is handed the same size, so each collage view's max size is a fraction of
        // the thumbnail box.
        PreviewImageHandler handler = new PreviewImageHandler(ctx, type.toString(), previewVideos, size);
        if (handler.hasPreview()) {
            holder.previewLayout.setLayoutParams(params);
            holder.previewLayout.setVisibility(View.VISIBLE);
            // The poster is hidden while the collage shows, and the next branch reverses this, so
            // a recycled row never shows both.
            holder.poster.setVisibility(View.GONE);

            handler.setPreviewImage(holder.preview1, holder.preview2, holder.preview3, holder.preview4);
        } else {
            holder.poster.setLayoutParams(params);
            holder.previewLayout.setVisibility(View.GONE);
            holder.poster.setVisibility(View.VISIBLE);

            int minSize = (int) ctx.getResources().getDimension(R.dimen.thumbnail_grid_mix_min_width);
            // The default bitmap is decoded at a square of the minimum thumbnail width, which
            // limits memory use.
            holder.poster.setImageBitmap(Utils.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.default_playlist, minSize, minSize));
        }
        holder.yearText.setVisibility(View.GONE);
        holder.titleText.setText(collage.getTitle());
        holder.shortcut.setVisibility(View.GONE);
        // The listener is attached while the shortcut stays hidden, so it is ready if the shortcut
        // is shown later.
        holder.shortcut.setOnClickListener(shortcutListener);

        return convert;
    }

    /**
     * Caches the child views of one list row, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        TextView yearText;
        TextView genreText;
        ImageView watchStatus;
        ImageView shortcut;

        ViewGroup previewLayout;
        SimpleDraweeView preview1;
        SimpleDraweeView preview2;
        SimpleDraweeView preview3;
        SimpleDraweeView preview4;
    }
}
