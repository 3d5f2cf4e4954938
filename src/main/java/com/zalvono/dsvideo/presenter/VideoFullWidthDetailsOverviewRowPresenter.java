/*
 * Extends Leanback's full-width details row with its own layout and with logo and frame positions
 * that depend on whether the video is screenshot-shaped or poster-shaped. The video type is fixed
 * at construction. onLayoutLogo sets the logo's start and top margins for the current row state.
 * onLayoutOverviewFrame sets the overview frame's margins and shifts the description and actions
 * row past the logo. Both read the logo frame's layout width, which VideoDetailsLogoPresenter sets
 * on bind.
 */
package com.zalvono.dsvideo.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.R;

public class VideoFullWidthDetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {

    /**
     * Never changed after construction. It must be non-null, since both layout methods switch on
     * it.
     */
    private String mVideoType;

    public VideoFullWidthDetailsOverviewRowPresenter(Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter, String videoType) {
        super(detailsPresenter, logoPresenter);
        mVideoType = videoType;
    }

    @Override
    protected int getLayoutResourceId() {
        // The base presenter inflates this layout in place of Leanback's default when it creates
        // the row's view.
        return R.layout.video_fullwidth_details_overview;
    }

    @Override
    protected void onLayoutLogo(FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder, int oldState, boolean logoChanged) {
        View logoFrame = viewHolder.getLogoViewHolder().view;
        ViewGroup.MarginLayoutParams lpLogo = (ViewGroup.MarginLayoutParams)logoFrame.getLayoutParams();
        int startMargin = 0;
        // Screenshot types and poster types each have their own start margin. Any other type gets
        // 0.
        switch (mVideoType) {
            case "tvshow_episode":
            case "home_video":
            case "tv_record":
                startMargin = logoFrame.getResources().getDimensionPixelSize(R.dimen.details_v2_logo_screenshot_margin_start);
                break;
            case "tvshow":
            case "movie":
                startMargin = logoFrame.getResources().getDimensionPixelSize(R.dimen.details_v2_logo_poster_margin_start);
                break;
        }

        if (getAlignmentMode() == ALIGN_MODE_MIDDLE) {
            // In middle alignment the logo's end edge lines up with lb_details_v2_left. For
            // example, 300 px minus a 200 px logo gives a 100 px margin.
            lpLogo.setMarginStart(logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_left) - lpLogo.width);
        } else {
            lpLogo.setMarginStart(startMargin);
        }

        // Half state drops the logo below the blank area, the actions row and the description gap.
        // Small state pins it to the top. Any other state centers the logo on the blank area's
        // lower edge, for example 240 − 300/2 = 90 px.
        switch (viewHolder.getState()) {
            case FullWidthDetailsOverviewRowPresenter.STATE_HALF:
                lpLogo.topMargin = logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height)
                        + logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
                        + logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
                break;
            case FullWidthDetailsOverviewRowPresenter.STATE_SMALL:
                lpLogo.topMargin = 0;
                break;
            default:
                lpLogo.topMargin = logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) - lpLogo.height / 2;
                break;
        }


        // Assigning the params again makes the logo frame pick up the new margins.
        logoFrame.setLayoutParams(lpLogo);
    }

    /**
     * Called when layout overview frame.
     *
     * @param viewHolder        ViewHolder of the row.
     * @param oldState          Old state of the presenter, either STATE_SMALL or STATE_HALF or STATE_FULL.
     * @param logoChanged       True if logo ImageView is changed, false otherwise.
     */
    @Override
    protected void onLayoutOverviewFrame(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        boolean isNowSmall = viewHolder.getState() == STATE_SMALL;
        boolean wasSmall = oldState == STATE_SMALL;
        // Half-to-full changes skip this block, so the margins change only when the small state
        // flips or a new logo is bound.
        if (isNowSmall != wasSmall || logoChanged) {
            // rootView of viewHolder: FullWidthDetailsOverviewRowPresenter.ViewHolder
            View root = viewHolder.view;
            Resources res = root.getResources();
            View logoFrame = viewHolder.getLogoViewHolder().view;
            // The logo's layout width, which the logo presenter sets to the type's thumb width on
            // bind.
            int logoFrameWidth = logoFrame.getLayoutParams().width;
            int startMargin = 0;
            switch (mVideoType) {
                case "tvshow_episode":
                case "home_video":
                case "tv_record":
                    startMargin = res.getDimensionPixelSize(R.dimen.details_v2_logo_screenshot_margin_start);
                    break;
                case "tvshow":
                case "movie":
                    startMargin = res.getDimensionPixelSize(R.dimen.details_v2_logo_poster_margin_start);
                    break;
            }

            // One value is used for both the left and right margins of the overview frame.
            int rightMarging = startMargin;

            // Middle and small: margins become left minus the logo width. Middle and larger: text
            // starts at lb_details_v2_left with no margins. Start alignment and larger: text
            // starts after the logo plus its margin, for example 200 + 48 = 248, with no margins.
            // Start alignment and small keeps the start margin on both sides.
            if (getAlignmentMode() == ALIGN_MODE_MIDDLE) {
               if (isNowSmall) {
                   rightMarging = res.getDimensionPixelSize(R.dimen.lb_details_v2_left) - logoFrameWidth;
               } else {
                   logoFrameWidth = res.getDimensionPixelSize(R.dimen.lb_details_v2_left);
                   rightMarging = 0;
               }
            } else {
               if (!isNowSmall) {
                   logoFrameWidth += startMargin;
                   rightMarging = 0;
               }
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewHolder
                    .getOverviewView().getLayoutParams();
            // The small state removes the top gap; the larger states leave room for the blank
            // area.
            lp.topMargin = isNowSmall ? 0 : res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height);
            lp.rightMargin = rightMarging;
            lp.leftMargin = rightMarging;
            viewHolder.getOverviewView().setLayoutParams(lp);

            View descriptionFrame = viewHolder.getDetailsDescriptionFrame();
            lp = (ViewGroup.MarginLayoutParams) descriptionFrame.getLayoutParams();
            // The description starts right after the logo space worked out above.
            lp.setMarginStart(logoFrameWidth);
            descriptionFrame.setLayoutParams(lp);

            View actionsRow = viewHolder.getActionsRow();
            lp = (ViewGroup.MarginLayoutParams) actionsRow.getLayoutParams();
            lp.setMarginStart(logoFrameWidth);
            // In the small state the actions row collapses to zero height.
            lp.height = isNowSmall ? 0 : res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
            actionsRow.setLayoutParams(lp);
        }
    }
}
