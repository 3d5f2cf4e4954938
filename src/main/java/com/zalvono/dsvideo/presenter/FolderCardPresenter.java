/*
 * Binds folder-browser items to cards in two modes. A folder shows its file count and either a
 * preview grid or a default folder image. A file shows its poster, a watch-progress bar and an
 * unwatched mark. Every bind sets visibility and text in both modes, because card views are
 * recycled between folder and file items. The unwatched-mark setting is read once when the
 * presenter is built.
 */
package com.zalvono.dsvideo.presenter;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvono.dsvideo.GeneralConfig;
import com.zalvono.dsvideo.PreviewImageHandler;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.FolderItem;
import com.zalvono.dsvideo.ui.widget.PreviewImageCardView;

public class FolderCardPresenter extends ImageCardPresenter {
    /**
     * Read once at construction, so a changed setting applies only to presenters created
     * afterwards.
     */
    private boolean mDisplayUnwatchMark = GeneralConfig.displayUnWatchMark();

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
        final int width = res.getDimensionPixelSize(R.dimen.card_folder_width);
        final int height = res.getDimensionPixelSize(R.dimen.card_folder_height);

        if (item instanceof FolderItem) {
            final FolderItem folderItem = (FolderItem) item;

            // A folder hides the progress bar and the unwatched mark, which an earlier file
            // binding may have shown.
            if (folderItem.isFolder()) {
                cardView.setTitleText(folderItem.getTitle());
                // For example, 12 files gives "Files :12".
                cardView.setContentText("Files :" + folderItem.getFileCount());
                cardView.getWatchRatioField().setVisibility(View.GONE);
                cardView.getUnwatchedImage().setVisibility(View.GONE);

                PreviewImageHandler handler = new PreviewImageHandler(cardView.getContext(), folderItem.getPreviewUrls());
                if (handler.hasPreview()) {
                    cardView.getMainImageView().setVisibility(View.GONE);
                    cardView.getPreviewLayout().setVisibility(View.VISIBLE);

                    cardView.setPreviewDimensions(width, height);
                    handler.setPreviewImage(cardView.getPreview1(), cardView.getPreview2(), cardView.getPreview3(), cardView.getPreview4(), width, height);
                } else {
                    cardView.getMainImageView().setVisibility(View.VISIBLE);
                    cardView.getPreviewLayout().setVisibility(View.GONE);

                    cardView.setMainImageDimensions(width, height);
                    // Without previews, the bundled folder drawable fills the main image.
                    Glide.with(cardView.getContext())
                         .load(R.drawable.default_folder)
                         .apply(new RequestOptions().centerCrop())
                         .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                         .into(cardView.getMainImageView());
                }
            } else {
                // A file always uses the single main image, never the preview grid.
                cardView.getMainImageView().setVisibility(View.VISIBLE);
                cardView.getPreviewLayout().setVisibility(View.GONE);
                cardView.setMainImageDimensions(width, height);

                // setWatchRatio reads the main image's layout-param width, so it must follow the
                // sizing call above.
                setWatchRatio(cardView, folderItem);
                setUnwatchMark(cardView, folderItem);

                cardView.setTitleText(folderItem.getTitle());
                // Cleared so a recycled folder card does not keep its file-count text.
                cardView.setContentText(null);
                final String posterUrl = folderItem.getPosterUrl();
                if (posterUrl != null) {
                    Glide.with(cardView.getContext())
                            .load(posterUrl)
                            .apply(new RequestOptions().centerCrop())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(cardView.getMainImageView());
                } else {
                    // Clearing cancels any pending load and empties the view, so a recycled card
                    // does not keep an earlier poster.
                    Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
                }

            }
        }
    }

    /**
     * Sizes the progress field to the image width and the bar to that width times the ratio. A
     * width of 300 and a ratio of 0.25 give a 75-pixel bar.
     */
    private void setWatchRatio(CustomImageCardView cardView, FolderItem item) {
        int layoutWidth = cardView.getMainImageView().getLayoutParams().width;
        cardView.setWatchRatioFieldWidth(layoutWidth);

        float ratio = item.getWatchRatio();
        // Ratios of 0 or below and 1 or above hide the bar, so unstarted and finished items show
        // none.
        if (ratio > 0 && ratio < 1) {
            cardView.setWatchRatioBarWidth((int) (layoutWidth * ratio));
            cardView.getWatchRatioField().setVisibility(View.VISIBLE);
        } else {
            cardView.getWatchRatioField().setVisibility(View.GONE);
        }
    }

    private void setUnwatchMark(CustomImageCardView cardView, FolderItem item) {
        final View unWatchedImage = cardView.getUnwatchedImage();

        // TV show items never get the mark, whatever their watch state or the setting.
        if ("tvshow".equals(item.getType())) {
            unWatchedImage.setVisibility(View.GONE);
        } else if (item.isUnWatched() && mDisplayUnwatchMark) {
            unWatchedImage.setVisibility(View.VISIBLE);

            // The cast requires the mark's layout params to be RelativeLayout.LayoutParams. The
            // two rules pin the mark to the top end corner.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) unWatchedImage.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

            unWatchedImage.setLayoutParams(layoutParams);
        } else {
            unWatchedImage.setVisibility(View.GONE);
        }
    }
}
