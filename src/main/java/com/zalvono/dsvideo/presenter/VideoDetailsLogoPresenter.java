/*
 * Supplies the image box of the details overview row. It sizes both the logo frame and its
 * ImageView by video type, shows the row's drawable center-cropped, and overlays a watch-progress
 * bar. The type given to the constructor is replaced by the row item's own type whenever that item
 * is a VideoItem. When the base class reports the row as bound to an image, the parent row
 * presenter is told so it can lay out the logo.
 */
package com.zalvono.dsvideo.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.VideoItem;

public class VideoDetailsLogoPresenter extends DetailsOverviewLogoPresenter {

    /**
     * Overwritten on each bind of a VideoItem row. A later non-VideoItem row uses the last type
     * seen.
     */
    private String mVideoType;

    public VideoDetailsLogoPresenter(String videoType) {
        this.mVideoType = videoType;
    }

    /**
     * The three views come from the inflated fullwidth_details_overview_logo layout by id.
     */
    static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

        ImageView imageView;
        View watchRatioField;
        View watchRatioBar;

        public ViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.details_overview_image);
            watchRatioField = view.findViewById(R.id.watch_ratio_field);
            watchRatioBar = view.findViewById(R.id.watch_ratio_bar);
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View logoView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fullwidth_details_overview_logo, parent, false);
        return new VideoDetailsLogoPresenter.ViewHolder(logoView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a DetailsOverviewRow; any other class makes this cast throw
        // ClassCastException.
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        VideoDetailsLogoPresenter.ViewHolder vh =
                (VideoDetailsLogoPresenter.ViewHolder) viewHolder;
        if (row.getItem() instanceof VideoItem) {
            mVideoType = ((VideoItem) row.getItem()).getType();
        }
        Resources res = vh.view.getResources();
        int width = 0;
        int height = 0;
        // mVideoType must be non-null for the String switch. An unlisted type leaves a 0 by 0 box.
        switch (mVideoType) {
            case "tvshow_episode":
            case "home_video":
            case "tv_record":
                width = res.getDimensionPixelSize(R.dimen.detail_thumb_screenshot_width);
                height = res.getDimensionPixelSize(R.dimen.detail_thumb_screenshot_height);
                break;
            case "tvshow":
            case "movie":
                width = res.getDimensionPixelSize(R.dimen.detail_thumb_poster_width);
                height = res.getDimensionPixelSize(R.dimen.detail_thumb_poster_height);
                break;
        }
        // The frame and the image get the same size so the center crop fills the whole frame.
        vh.view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        ((VideoDetailsLogoPresenter.ViewHolder) viewHolder).imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        ((VideoDetailsLogoPresenter.ViewHolder) viewHolder).imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((VideoDetailsLogoPresenter.ViewHolder) viewHolder).imageView.setImageDrawable(
                row.getImageDrawable());

        // set watch progress
        if (row.getItem() instanceof VideoItem) {
            VideoItem video = (VideoItem) row.getItem();
            // Shows, and ratios of 0, 1 or more, or below 0, hide the bar. Otherwise its width is
            // a share of the image width: 400 px at 0.25 gives 100 px.
            float watchRatio = video.getWatchRatio();

            if ("tvshow".equals(video.getType())) {
                vh.watchRatioField.setVisibility(View.GONE);
            } else if (watchRatio == 0) {
                vh.watchRatioField.setVisibility(View.GONE);
            } else if (watchRatio > 0 && watchRatio < 1) {
                ViewGroup.LayoutParams params = vh.watchRatioBar.getLayoutParams();
                params.width = (int)(width*watchRatio);
                vh.watchRatioBar.setLayoutParams(params);
                vh.watchRatioField.setVisibility(View.VISIBLE);
            } else {
                vh.watchRatioField.setVisibility(View.GONE);
            }

        }

        // notifyOnBindLogo hands the parent row's view holder back to the parent presenter, which
        // then re-runs its logo layout.
        if (isBoundToImage((VideoDetailsLogoPresenter.ViewHolder) viewHolder, row)) {
            ((VideoDetailsLogoPresenter.ViewHolder) viewHolder).getParentPresenter()
                    .notifyOnBindLogo(((VideoDetailsLogoPresenter.ViewHolder) viewHolder)
                            .getParentViewHolder());
        }
    }
}
