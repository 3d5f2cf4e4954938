/*
 * Lays out a full-width details overview row with its own layout resource, moving the logo and the
 * overview frame according to the row state and the alignment mode. onLayoutLogo sets the logo's
 * start and top margins for each state. onLayoutOverviewFrame resizes the frame, the description
 * and the actions row, but only when the state enters or leaves state 2, which the code treats as
 * small, or when the logo changed.
 */
package com.zalvono.dsvideo.presenter;

import android.content.res.Resources;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.R;

public class TVShowFullWidthDetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {

    public TVShowFullWidthDetailsOverviewRowPresenter(Presenter detailsPresenter) {
        super(detailsPresenter);
    }

    public TVShowFullWidthDetailsOverviewRowPresenter(Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.tvshow_fullwidth_details_overview;
    }

    @Override
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        View logoFrame = viewHolder.getLogoViewHolder().view;
        ViewGroup.MarginLayoutParams marginFrame = (ViewGroup.MarginLayoutParams)
                logoFrame.getLayoutParams();
        // In alignment mode 1, the logo's end edge lands on lb_details_v2_left: with that
        // dimension at 100 px and a logo 60 px wide, the start margin is 40.
        if (getAlignmentMode() == 1) {
            marginFrame.setMarginStart(logoFrame.getResources()
                    .getDimensionPixelSize(R.dimen.lb_details_v2_left)
                    - marginFrame.width);
        } else {
            marginFrame.setMarginStart(logoFrame.getResources()
                    .getDimensionPixelSize(R.dimen.tvshow_details_v2_logo_margin_start));
        }
        switch (viewHolder.getState()) {
            // In state 0, the top margin is the sum of the blank height, the actions-row height
            // and the description's top margin.
            case 0:
                marginFrame.topMargin = logoFrame.getResources()
                        .getDimensionPixelSize(R.dimen.tvshow_details_v2_blank_height)
                        + logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
                        + logoFrame.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
                break;
            case 2:
                marginFrame.topMargin = 0;
                break;
            // Any other state centers the logo on the blank area's lower edge: a blank height of
            // 200 and a logo height of 80 give a top margin of 160.
            default:
                marginFrame.topMargin = logoFrame.getResources()
                        .getDimensionPixelSize(R.dimen.tvshow_details_v2_blank_height)
                        - marginFrame.height / 2;
                break;
        }
        // Setting the params again requests a new layout with the changed margins.
        logoFrame.setLayoutParams(marginFrame);
    }

    @Override
    protected void onLayoutOverviewFrame(ViewHolder viewHolder, int oldState, boolean logoChanged) {
        final boolean isNewSmall = (viewHolder.getState() == 2);
        final boolean isOldSmall = (oldState == 2);

        // Moving between states 0 and 1 leaves the frame as it is, since neither state is small.
        if (isNewSmall == isOldSmall && logoChanged == false) {
            return;
        }

        Resources res = viewHolder.view.getResources();
        int logoWidth = viewHolder.getLogoViewHolder().view.getLayoutParams().width;

        // adjust left and right margin of overview frame
        int frameMargin;
        int startMargin;
        // The start margin keeps the description at one horizontal position in both cases. In mode
        // 1, with a left of 100 and a logo of 60, small gives 40 + 60 and the other case gives 0 +
        // 100. In the other mode, both cases sum to the logo margin plus the logo width.
        if (getAlignmentMode() == 1) {
            if (isNewSmall) {
                frameMargin = res.getDimensionPixelSize(R.dimen.lb_details_v2_left) - logoWidth;
                startMargin = logoWidth;
            } else {
                frameMargin = 0;
                startMargin = res.getDimensionPixelSize(R.dimen.lb_details_v2_left);
            }
        } else {
            if (isNewSmall) {
                frameMargin = res.getDimensionPixelSize(R.dimen.tvshow_details_v2_logo_margin_start);
                startMargin = logoWidth;
            } else {
                frameMargin = 0;
                startMargin = logoWidth + res
                        .getDimensionPixelSize(R.dimen.tvshow_details_v2_logo_margin_start);
            }
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                viewHolder.getOverviewView().getLayoutParams();
        lp.topMargin = isNewSmall
                ? 0
                : res.getDimensionPixelSize(R.dimen.tvshow_details_v2_blank_height);
        lp.leftMargin = frameMargin;
        lp.rightMargin = frameMargin;
        viewHolder.getOverviewView().setLayoutParams(lp);

        // adjust start margin of description and actions
        View description = viewHolder.getDetailsDescriptionFrame();
        lp = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
        lp.setMarginStart(startMargin);
        description.setLayoutParams(lp);
        View actionsRow = viewHolder.getActionsRow();
        lp = (ViewGroup.MarginLayoutParams) actionsRow.getLayoutParams();
        lp.setMarginStart(startMargin);
        // A zero height collapses the actions row in the small state.
        lp.height = isNewSmall
                ? 0
                : res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
        actionsRow.setLayoutParams(lp);
    }
}
