/*
 * Binds VideoItem data to cards: it sizes the main image by the item's type, picks a title, and
 * loads the poster with Glide. Data of any other class leaves the card as it was.
 */
package com.zalvono.dsvideo.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.VideoItem;

public class RelatedVideoCardPresenter extends ImageCardPresenter {
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object data) {
        final CustomImageCardView cardView = (CustomImageCardView) viewHolder.view;
        if (data instanceof VideoItem) {
            VideoItem video = (VideoItem) data;

            cardView.getMainImageView().setVisibility(View.VISIBLE);
            setCardDimensions(cardView, video);
            String displayText;
            // Episodes show their tagline instead of their title; every other type, including a
            // null type, shows the title.
            if ("tvshow_episode".equals(video.getType())) {
                displayText = video.getTagline();
            } else {
                displayText = video.getTitle();
            }

            // A null or empty choice falls back to the unknown string, so an episode with an empty
            // tagline is labelled with R.string.unknown.
            displayText = TextUtils.isEmpty(displayText) ? cardView.getContext().getString(R.string.unknown) : displayText;
            cardView.setTitleText(displayText);
            String imageUrl = video.getPosterUrl();
            // Without a poster URL no load starts, and any pending load on this card is cleared.
            if (imageUrl != null) {
                // The poster is center-cropped into the main image view, and DiskCacheStrategy.ALL
                // caches both the fetched data and the transformed result on disk.
                Glide.with(cardView.getContext())
                        .load(imageUrl)
                        .apply(new RequestOptions().centerCrop())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(cardView.getMainImageView());
            } else {
                Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
            }
        }
    }

    /**
     * Collection membership overrides the type, so collection items use the collection size.
     * Otherwise, movies and shows get the poster size; episodes, recordings and home videos get
     * the screenshot size; and any other type keeps 0 by 0.
     */
    private void setCardDimensions(CustomImageCardView cardView, VideoItem video) {
        Resources res = cardView.getResources();
        int cardWidth = 0;
        int cardHeight = 0;
        if (video.isFromCollection()) {
            cardWidth = res.getDimensionPixelSize(R.dimen.card_collection_video_width);
            cardHeight = res.getDimensionPixelSize(R.dimen.card_collection_video_height);
        } else {
            // A switch on a String throws NullPointerException when getType() returns null, so an
            // item outside a collection needs a type.
            switch (video.getType()) {
                case "movie":
                case "tvshow":
                    cardWidth = res.getDimensionPixelSize(R.dimen.card_poster_width);
                    cardHeight = res.getDimensionPixelSize(R.dimen.card_poster_height);
                    break;
                case "tvshow_episode":
                case "tv_record":
                case "home_video":
                    cardWidth = res.getDimensionPixelSize(R.dimen.card_screenshot_width);
                    cardHeight = res.getDimensionPixelSize(R.dimen.card_screenshot_height);
                    break;
                default:
                    break;
            }
        }

        cardView.setMainImageDimensions(cardWidth, cardHeight);
    }
}
