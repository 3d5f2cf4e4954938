/*
 * Looks up the four text views of a show-details description holder by resource id and stores them
 * on the holder's fields, then returns an unbinder that later nulls those same fields. Each view
 * is resolved with findRequiredView before it is cast, so a layout missing any id fails at bind
 * time instead of leaving a null field. The unbinder keeps the holder only until unbind runs once.
 */
package com.zalvono.dsvideo.presenter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;

public class TVShowDetailsDescriptionPresenter$ViewHolder$$ViewBinder<T extends TVShowDetailsDescriptionPresenter.ViewHolder>
        implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.year, "field 'mYear'");
    target.mYear = finder.castView(view, R.id.year, "field 'mYear'");
    view = finder.findRequiredView(source, R.id.genre, "field 'mGenre'");
    target.mGenre = finder.castView(view, R.id.genre, "field 'mGenre'");
    view = finder.findRequiredView(source, R.id.summary, "field 'mSummary'");
    target.mSummary = finder.castView(view, R.id.summary, "field 'mSummary'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends TVShowDetailsDescriptionPresenter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target means unbind has already run, so a second call throws rather than silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mTitle = null;
      target.mYear = null;
      target.mGenre = null;
      target.mSummary = null;
    }
  }
}
