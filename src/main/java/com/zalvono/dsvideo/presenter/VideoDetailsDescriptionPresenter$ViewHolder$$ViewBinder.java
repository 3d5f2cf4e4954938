/*
 * Fills the views of a video-details description holder from a layout: text fields, three
 * separator views, a rating bar and mUnwatched, each found by resource id and, except the
 * separators, cast to the field's type. Every lookup is required, so any missing id stops binding
 * with an error naming the field. The returned unbinder holds the holder and, on its single
 * allowed unbind, sets each of the fourteen bound fields back to null.
 */
package com.zalvono.dsvideo.presenter;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvono.dsvideo.R;

public class VideoDetailsDescriptionPresenter$ViewHolder$$ViewBinder<T extends VideoDetailsDescriptionPresenter.ViewHolder>
        implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.year, "field 'mYear'");
    target.mYear = finder.castView(view, R.id.year, "field 'mYear'");
    view = finder.findRequiredView(source, R.id.genre_split_line, "field 'mGenreSplitLine'");
    // Separator lines are stored as the plain View returned by the lookup, without going through
    // castView.
    target.mGenreSplitLine = view;
    view = finder.findRequiredView(source, R.id.genre, "field 'mGenre'");
    target.mGenre = finder.castView(view, R.id.genre, "field 'mGenre'");
    view = finder.findRequiredView(source, R.id.duration_split_line, "field 'mDurationSplitLine'");
    target.mDurationSplitLine = view;
    view = finder.findRequiredView(source, R.id.duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.duration, "field 'mDuration'");
    view = finder.findRequiredView(source, R.id.classification_split_line, "field 'mClassificationSplitLine'");
    target.mClassificationSplitLine = view;
    view = finder.findRequiredView(source, R.id.classification, "field 'mClassification'");
    target.mClassification = finder.castView(view, R.id.classification, "field 'mClassification'");
    view = finder.findRequiredView(source, R.id.summary, "field 'mSummary'");
    target.mSummary = finder.castView(view, R.id.summary, "field 'mSummary'");
    view = finder.findRequiredView(source, R.id.director, "field 'mDirector'");
    target.mDirector = finder.castView(view, R.id.director, "field 'mDirector'");
    view = finder.findRequiredView(source, R.id.writer, "field 'mWriter'");
    target.mWriter = finder.castView(view, R.id.writer, "field 'mWriter'");
    view = finder.findRequiredView(source, R.id.cast, "field 'mCast'");
    target.mCast = finder.castView(view, R.id.cast, "field 'mCast'");
    view = finder.findRequiredView(source, R.id.rating, "field 'mRatingBar'");
    // castView converts the found view to the type the field expects, so a view of another type
    // under this id fails here with an error naming mRatingBar.
    target.mRatingBar = finder.castView(view, R.id.rating, "field 'mRatingBar'");
    view = finder.findRequiredView(source, R.id.unwatched, "field 'mUnwatched'");
    target.mUnwatched = finder.castView(view, R.id.unwatched, "field 'mUnwatched'");
    return unbinder;
  }

  /**
   * Protected so a subclass can return its own InnerUnbinder, for example one whose unbind(T) also
   * clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends VideoDetailsDescriptionPresenter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference lets the holder be collected and marks this unbinder as spent for
      // the null check above.
      target = null;
    }

    /**
     * Clears fields in the same order bind set them; any field added to bind must also be nulled
     * here, or unbind will leave it holding its view.
     */
    protected void unbind(T target) {
      target.mTitle = null;
      target.mYear = null;
      target.mGenreSplitLine = null;
      target.mGenre = null;
      target.mDurationSplitLine = null;
      target.mDuration = null;
      target.mClassificationSplitLine = null;
      target.mClassification = null;
      target.mSummary = null;
      target.mDirector = null;
      target.mWriter = null;
      target.mCast = null;
      target.mRatingBar = null;
      target.mUnwatched = null;
    }
  }
}
