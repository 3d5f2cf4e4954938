/*
 * Creates CastView cards and fills them with a cast item's short and full text.
 */
package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.zalvono.dsvideo.model.CastItem;
import com.zalvono.dsvideo.ui.widget.CastView;

public class CastPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        CastView castView = new CastView(parent.getContext());
        return new ViewHolder(castView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Any item that is not a CastItem leaves the recycled view as it was last bound.
        if (item instanceof CastItem) {
            CastView castView = (CastView) viewHolder.view;
            CastItem castItem = (CastItem) item;

            castView.setTitle(castItem.getCastShort());
            castView.setName(castItem.getCast());
        }
    }

    /**
     * Nothing is cleared on unbind.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
