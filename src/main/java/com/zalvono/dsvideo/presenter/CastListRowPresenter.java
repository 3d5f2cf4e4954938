/*
 * Row presenter that fades rows by selection level instead of using the default list dimming, with
 * shadows turned off.
 */
package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class CastListRowPresenter extends ListRowPresenter {

    public CastListRowPresenter() {
        setShadowEnabled(false);
    }

    @Override
    protected void onSelectLevelChanged(final RowPresenter.ViewHolder vh) {
        super.onSelectLevelChanged(vh);
        // Alpha runs from 0.6 when unselected to 1.0 when fully selected; a level of 0.5 gives
        // 0.8.
        float dimValue = 0.6f + 0.4f * vh.getSelectLevel();
        vh.view.setAlpha(dimValue);
    }

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        return false;
    }
}
