/*
 * A guided step fragment whose actions are drawn by a CustomGuidedActionsStylist, so callers can
 * switch that stylist between its loading, empty and main views. Each switch does nothing while
 * the fragment is not added.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedActionsStylist;

import com.zalvono.dsvideo.ui.widget.CustomGuidedActionsStylist;

public class CustomGuidedStepFragment extends GuidedStepSupportFragment {
  private CustomGuidedActionsStylist mGuidedActionsStylist;

  @Override
  public GuidedActionsStylist onCreateActionsStylist() {
    // The stylist is kept here so that the show methods can reach it.
    mGuidedActionsStylist = new CustomGuidedActionsStylist();
    return mGuidedActionsStylist;
  }

  public void showLoadingView() {
    if (!isAdded()) return;

    mGuidedActionsStylist.showLoadingView();
  }

  public void showEmptyView() {
    if (!isAdded()) return;

    mGuidedActionsStylist.showEmptyView();
  }

  public void showMainView() {
    if (!isAdded()) return;

    mGuidedActionsStylist.showMainView();
  }
}
