/*
 * Base presenter for focusable image cards whose look follows their selection; subclasses supply
 * onBindViewHolder. Each card is an anonymous CustomImageCardView whose setSelected first recolors
 * the background and title and sets the title's ellipsis, then passes the flag on to the
 * superclass. The four colors are fields shared by every card of one presenter; they are reloaded
 * from resources on each onCreateViewHolder and hold -1 before the first call.
 */
package com.zalvono.dsvideo.presenter;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;

public abstract class ImageCardPresenter extends Presenter {
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;
    private int mSelectedTitleColor = -1;
    private int mDefaultTitleColor = -1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor = parent.getResources().getColor(R.color.default_background);
        mSelectedBackgroundColor = parent.getResources().getColor(R.color.selected_background);
        mSelectedTitleColor = parent.getResources().getColor(R.color.card_title_text_selected);
        mDefaultTitleColor = parent.getResources().getColor(R.color.card_title_text_normal);

        CustomImageCardView cardView = createImageCardView(parent.getContext());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Every new card starts in the unselected background color.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    public CustomImageCardView createImageCardView(Context context) {
        return new CustomImageCardView(context) {
            @Override
            public void setSelected(boolean selected) {
                // The calls go through the presenter's protected methods, so a subclass that
                // overrides them restyles every card.
                ImageCardPresenter.this.updateCardBackgroundColor(this, selected);
                ImageCardPresenter.this.updateTitleTextColor(this, selected);
                ImageCardPresenter.this.updateTitleTextEllipsize(this, selected);
                super.setSelected(selected);
            }
        };
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        CustomImageCardView cardView = (CustomImageCardView) viewHolder.view;
        // Only the images are cleared; the title stays until the next bind overwrites it.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    protected void updateCardBackgroundColor(CustomImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        // The card layout must contain info_field, otherwise findViewById returns null and this
        // line throws.
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    protected void updateTitleTextColor(CustomImageCardView view, boolean selected) {
        int color = selected ? mSelectedTitleColor : mDefaultTitleColor;

        view.getTitleView().setTextColor(color);
    }

    protected void updateTitleTextEllipsize(CustomImageCardView view, boolean selected) {
        TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        if (selected) {
            ellipsize = TextUtils.TruncateAt.MARQUEE;
        }
        // A TextView marquee scrolls only while the view is selected, so the title's selected flag
        // is set alongside the MARQUEE mode.
        view.getTitleView().setSelected(selected);
        view.getTitleView().setEllipsize(ellipsize);
    }
}
