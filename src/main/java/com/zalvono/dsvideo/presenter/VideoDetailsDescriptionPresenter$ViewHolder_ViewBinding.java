/*
 * Looks up each view of the description layout by id and stores it in the matching field of
 * VideoDetailsDescriptionPresenter.ViewHolder. unbind() sets those fields back to null. The
 * constructor must run before the holder's fields are used, and unbind() may be called only once
 * per instance.
 */
package com.zalvono.dsvideo.presenter;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;

/**
 * ButterKnife.bind finds this class by the target's binary class name plus "_ViewBinding". That is
 * why the name contains the nested class's '$'.
 */
public class VideoDetailsDescriptionPresenter$ViewHolder_ViewBinding implements Unbinder {
  private VideoDetailsDescriptionPresenter.ViewHolder target;

  public VideoDetailsDescriptionPresenter$ViewHolder_ViewBinding(
      VideoDetailsDescriptionPresenter.ViewHolder target, View source) {
    this.target = target;

    // A missing id makes findRequiredView* throw. The quoted field name is only used to build that
    // error message.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mYear = Utils.findRequiredViewAsType(source, R.id.year, "field 'mYear'", TextView.class);
    // The split lines are plain Views, so they are fetched without a type cast.
    target.mGenreSplitLine = Utils.findRequiredView(source, R.id.genre_split_line, "field 'mGenreSplitLine'");
    target.mGenre = Utils.findRequiredViewAsType(source, R.id.genre, "field 'mGenre'", TextView.class);
    target.mDurationSplitLine = Utils.findRequiredView(source, R.id.duration_split_line, "field 'mDurationSplitLine'");
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mClassificationSplitLine = Utils.findRequiredView(source, R.id.classification_split_line, "field 'mClassificationSplitLine'");
    target.mClassification = Utils.findRequiredViewAsType(source, R.id.classification, "field 'mClassification'", TextView.class);
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.summary, "field 'mSummary'", TextView.class);
    target.mDirector = Utils.findRequiredViewAsType(source, R.id.director, "field 'mDirector'", TextView.class);
    target.mWriter = Utils.findRequiredViewAsType(source, R.id.writer, "field 'mWriter'", TextView.class);
    target.mCast = Utils.findRequiredViewAsType(source, R.id.cast, "field 'mCast'", TextView.class);
    target.mRatingBar = Utils.findRequiredViewAsType(source, R.id.rating, "field 'mRatingBar'", RatingBar.class);
    target.mUnwatched = Utils.findRequiredViewAsType(source, R.id.unwatched, "field 'mUnwatched'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoDetailsDescriptionPresenter.ViewHolder target = this.target;
    // A second unbind() fails here, because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the holder's references to the inflated views.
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
