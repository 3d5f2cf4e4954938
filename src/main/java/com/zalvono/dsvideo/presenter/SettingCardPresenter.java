/*
 * Binds a SettingsGirdFragment.SettingItem to a card: its title, a fixed 200 by 200 image area,
 * and its icon resource loaded through Glide. Other data leaves the card unchanged.
 */
package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.ui.SettingsGirdFragment;

public class SettingCardPresenter extends ImageCardPresenter {
    /**
     * Every setting card gets the same size, which is passed unchanged to setMainImageDimensions.
     */
    private static final int CARD_WIDTH = 200;
    private static final int CARD_HEIGHT = 200;

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object data) {
        final CustomImageCardView cardView = (CustomImageCardView) viewHolder.view;
        if (data instanceof SettingsGirdFragment.SettingItem) {
            SettingsGirdFragment.SettingItem item = (SettingsGirdFragment.SettingItem) data;

            cardView.setTitleText(item.getTitle());
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            // Boxing the id as an Integer selects Glide's resource-id load, so the icon comes from
            // the app's resources.
            Glide.with(viewHolder.view.getContext())
                    .load(Integer.valueOf(item.getIconRes()))
                    .apply(new RequestOptions().centerCrop())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(cardView.getMainImageView());
        }
    }
}
