/*
 * Binds group items to preview cards sized with the screenshot dimensions. A group whose preview
 * URLs yield a preview gets a preview grid; any other group gets just the main image view.
 * Selection changes restyle the background, the title color and the title ellipsizing.
 */
package com.zalvono.dsvideo.presenter;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.Presenter;
import android.view.View;

import com.zalvono.dsvideo.PreviewImageHandler;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.GroupItem;
import com.zalvono.dsvideo.ui.widget.PreviewImageCardView;

public class GroupCardPresenter extends ImageCardPresenter {
    @Override
    public CustomImageCardView createImageCardView(Context context) {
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
        // Uses the screenshot dimensions, not the folder dimensions used by the collection and
        // folder cards.
        final int width = res.getDimensionPixelSize(R.dimen.card_screenshot_width);
        final int height = res.getDimensionPixelSize(R.dimen.card_screenshot_height);
        // Set before the type check, so previews are screenshot-sized for any item.
        cardView.setPreviewDimensions(width, height);

        if (item instanceof GroupItem) {
            GroupItem groupItem = (GroupItem) item;
            cardView.setTitleText(groupItem.getTitle());

            PreviewImageHandler handler = new PreviewImageHandler(cardView.getContext(), groupItem.getPreviewUrls());
            // Visibility is set in both branches, because a recycled card may be in the other
            // mode.
            if (handler.hasPreview()) {
                cardView.getMainImageView().setVisibility(View.GONE);
                cardView.getPreviewLayout().setVisibility(View.VISIBLE);

                cardView.setPreviewDimensions(width, height);
                handler.setPreviewImage(cardView.getPreview1(), cardView.getPreview2(), cardView.getPreview3(), cardView.getPreview4(), width, height);
            } else {
                cardView.getMainImageView().setVisibility(View.VISIBLE);
                cardView.getPreviewLayout().setVisibility(View.GONE);
            }
        }

    }
}
