package com.zalvono.dsvideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * The star bar used to edit a video's rating; changes are reported through
 * OnRatingChangeListener.
 */
public class RatingBar extends AppCompatRatingBar {

    public interface OnRatingChangeListener {
        void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener stops the reports.
     */
    public void setOnRatingChangeListener(final OnRatingChangeListener listener) {
        if (listener == null) {
            setOnRatingBarChangeListener(null);
            return;
        }
        setOnRatingBarChangeListener((bar, rating, fromUser) ->
                listener.onRatingChanged(RatingBar.this, rating, fromUser));
    }
}
