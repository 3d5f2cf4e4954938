/*
 * Binds a VideoItem onto a CustomImageCardView in a Leanback row. It sizes the main image by item
 * kind, then sets the watch-progress bar, the unwatched badge and the last-watched badge. It then
 * sets the title and, for episodes only, the description, and finally starts a Glide load of the
 * poster. The order of these steps matters: setWatchRatio reads the image width that
 * setCardDimensions has just stored. setLastWatchIcon runs after setUnwatchMark so it can hide the
 * unwatched badge again on the last-watched episode.
 */
package com.zalvono.dsvideo.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvono.dsvideo.GeneralConfig;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.VideoItem;

public class VideoCardPresenter extends ImageCardPresenter {

    /**
     * Read from GeneralConfig once, when the presenter is constructed, not on every bind.
     */
    private boolean mDisplayUnwatchMark = GeneralConfig.displayUnWatchMark();

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        CustomImageCardView cardView = (CustomImageCardView) viewHolder.view;


        // An item of any other class leaves the card exactly as it was, with no field set or
        // cleared.
        if (item instanceof VideoItem) {
            VideoItem video = (VideoItem) item;
            cardView.getMainImageView().setVisibility(View.VISIBLE);
            setCardDimensions(cardView, video);
            setWatchRatio(cardView, video);
            setUnwatchMark(cardView, video);
            setLastWatchIcon(cardView, video);
            cardView.setTitleText(video.getDisplayTitle());

            // Only episodes get a content line, filled with the episode description.
            if ("tvshow_episode".equals(video.getType())) {
                cardView.setContentText(video.getDescription());
            }
            String img_url = video.getPosterUrl();
            // With no poster URL no Glide request is started for this bind.
            if (img_url != null) {
                // The two apply calls merge into one option set. The image is center-cropped to
                // the image view size chosen in setCardDimensions, and DiskCacheStrategy.ALL keeps
                // both the fetched data and the transformed result on disk.
                Glide.with(cardView.getContext())
                        .load(img_url)
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(cardView.getMainImageView());
            }
        }
    }

    /**
     * Collection items always use the collection size, whatever their type. Other items use
     * screenshot size for episodes, home videos and TV recordings, and poster size for movies and
     * shows.
     */
    private void setCardDimensions(CustomImageCardView cardView, VideoItem item) {
        Resources res = cardView.getResources();
        int width=0;
        int height=0;

        if (item.isFromCollection()) {
            width = res.getDimensionPixelSize(R.dimen.card_collection_video_width);
            height = res.getDimensionPixelSize(R.dimen.card_collection_video_height);
        } else {
            // getType() must be non-null here, because a switch on a null String throws
            // NullPointerException. An unlisted type keeps width and height at 0.
            switch (item.getType()) {
                case "tvshow_episode":
                case "home_video":
                case "tv_record":
                    width = res.getDimensionPixelSize(R.dimen.card_screenshot_width);
                    height = res.getDimensionPixelSize(R.dimen.card_screenshot_height);
                    break;
                case "movie":
                case "tvshow":
                    width = res.getDimensionPixelSize(R.dimen.card_poster_width);
                    height = res.getDimensionPixelSize(R.dimen.card_poster_height);
                    break;
            }
        }

        cardView.setMainImageDimensions(width, height);
    }

    /**
     * The bar is a fraction of the image width set just before. For example, a width of 300 px and
     * a ratio of 0.4 give a 120 px bar. Shows, and ratios of 0, 1 or more, or below 0, hide the
     * whole field.
     */
    private void setWatchRatio(CustomImageCardView cardView, VideoItem item) {
        int width = cardView.getMainImageView().getLayoutParams().width;
        cardView.setWatchRatioFieldWidth(width);
        View watchRatioField = cardView.getWatchRatioField();
        float watchRatio = item.getWatchRatio();

        if ("tvshow".equals(item.getType())) {
            watchRatioField.setVisibility(View.GONE);
        } else if (watchRatio == 0) {
            watchRatioField.setVisibility(View.GONE);
        } else if (watchRatio > 0 && watchRatio < 1) {
            // The float product is truncated toward zero by the int cast.
            cardView.setWatchRatioBarWidth((int)((float)width*watchRatio));
            watchRatioField.setVisibility(View.VISIBLE);
        } else {
            watchRatioField.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows only for items that are not shows, are unwatched, and only when the config
     * flag is on. Episodes place it bottom-end and the others top-end.
     */
    private void setUnwatchMark(CustomImageCardView cardView, VideoItem item) {
        View unwatchedImage = cardView.getUnwatchedImage();

        if ("tvshow".equals(item.getType())) {
            unwatchedImage.setVisibility(View.GONE);
        } else {
             if (item.isUnWatched() && mDisplayUnwatchMark) {
                unwatchedImage.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unwatchedImage.getLayoutParams();
                if ("tvshow_episode".equals(item.getType())) {
                    // addRule(verb, 0) removes that rule. The opposite vertical rule must be
                    // cleared because a reused card keeps the rules of the item it showed before,
                    // and RelativeLayout would otherwise get both.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                // Setting the params again makes the view pick up the changed rules on its next
                // layout.
                unwatchedImage.setLayoutParams(params);
             } else {
                 unwatchedImage.setVisibility(View.GONE);
             }
        }
    }

    private void setLastWatchIcon(CustomImageCardView cardView, VideoItem item) {
        if ("tvshow_episode".equals(item.getType())) {
            // This overrides setUnwatchMark, so a last-watched episode shows only the last-watched
            // badge, never both.
            if (item.isLastWatchedVideoInTVShow()) {
                cardView.getUnwatchedImage().setVisibility(View.GONE);
                cardView.getLastWatchedImage().setVisibility(View.VISIBLE);
            } else {
                cardView.getLastWatchedImage().setVisibility(View.GONE);
            }
        } else {
            cardView.getLastWatchedImage().setVisibility(View.GONE);
        }
    }
    
}
