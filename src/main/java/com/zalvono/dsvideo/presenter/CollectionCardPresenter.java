/*
 * Binds collection items to preview cards. When the collection's preview URLs yield a preview,
 * four preview image views are handed to PreviewImageHandler. Otherwise the collection's default
 * poster loads into the main image. Selection changes restyle the background, the title color and
 * the title ellipsizing.
 */
package com.zalvono.dsvideo.presenter;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.Presenter;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvono.dsvideo.PreviewImageHandler;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.ui.widget.PreviewImageCardView;

public class CollectionCardPresenter extends ImageCardPresenter {
    @Override
    public CustomImageCardView createImageCardView(Context context) {
         // Restyles the card before delegating, on every selection change.
         return new PreviewImageCardView(context) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                updateTitleTextColor(this, selected);
                updateTitleTextEllipsize(this, selected);
                super.setSelected(selected);
            }
         };
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        final PreviewImageCardView cardView = (PreviewImageCardView) viewHolder.view;
        final Resources res = cardView.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.card_folder_width);
        final int height = res.getDimensionPixelSize(R.dimen.card_folder_height);
        // Set before the type check, so folder-sized previews apply to any item.
        cardView.setPreviewDimensions(width, height);

        if (item instanceof Collection) {
            Collection collection = (Collection) item;
            cardView.setTitleText(collection.getDisplayTitle());

            PreviewImageHandler handler = new PreviewImageHandler(cardView.getContext(), collection.getPreviewUrls());
            // Both branches set the visibility of the main image and the preview layout, since a
            // recycled card may still be in the other mode.
            if (handler.hasPreview()) {
                cardView.getMainImageView().setVisibility(View.GONE);
                cardView.getPreviewLayout().setVisibility(View.VISIBLE);

                cardView.setPreviewDimensions(width, height);
                handler.setPreviewImage(cardView.getPreview1(), cardView.getPreview2(), cardView.getPreview3(), cardView.getPreview4(), width, height);
            } else {
                cardView.getMainImageView().setVisibility(View.VISIBLE);
                cardView.getPreviewLayout().setVisibility(View.GONE);

                cardView.setMainImageDimensions(width, height);
                // Glide center-crops the poster and, with DiskCacheStrategy.ALL, caches both the
                // source and the transformed image on disk.
                Glide.with(cardView.getContext())
                        .load(collection.getDefaultPoster())
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(cardView.getMainImageView());

            }
        }

    }
}
