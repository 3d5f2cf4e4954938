/*
 * Links the four TextViews of TVShowDetailsDescriptionPresenter.ViewHolder to views found by id in
 * a source view tree, and releases them again. The constructor fills all four fields, or throws if
 * a view is missing or has the wrong type; unbind sets them back to null.
 */
package com.zalvono.dsvideo.presenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;

public class TVShowDetailsDescriptionPresenter$ViewHolder_ViewBinding implements Unbinder {
  private TVShowDetailsDescriptionPresenter.ViewHolder target;

  public TVShowDetailsDescriptionPresenter$ViewHolder_ViewBinding(TVShowDetailsDescriptionPresenter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mYear = Utils.findRequiredViewAsType(source, R.id.year, "field 'mYear'", TextView.class);
    target.mGenre = Utils.findRequiredViewAsType(source, R.id.genre, "field 'mGenre'", TextView.class);
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.summary, "field 'mSummary'", TextView.class);
  }

  @Override
  public void unbind() {
    TVShowDetailsDescriptionPresenter.ViewHolder target = this.target;
    // The target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mYear = null;
    target.mGenre = null;
    target.mSummary = null;
  }
}
