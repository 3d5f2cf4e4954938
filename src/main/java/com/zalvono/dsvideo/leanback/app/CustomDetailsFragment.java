package com.zalvono.dsvideo.leanback.app;

import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.RowsSupportFragment;

/**
 * The details screen of the TV show (TVShowDetailsFragment): a DetailsSupportFragment whose rows
 * fragment it reaches by the name its caller uses.
 */
public class CustomDetailsFragment extends DetailsSupportFragment {

    public RowsSupportFragment getRowsFragment() {
        return getRowsSupportFragment();
    }
}
