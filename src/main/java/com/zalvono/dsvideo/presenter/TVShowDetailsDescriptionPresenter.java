/*
 * Fills a details description panel from a VideoItem: title, date, up to three genres, and the
 * summary. ButterKnife binds the holder's text fields when the holder is built. A click on the
 * summary reports the item through Callbacks.onReadMore when callbacks were given. After layout,
 * the summary becomes focusable only if its text was cut off.
 */
package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.model.VideoItem;

public class TVShowDetailsDescriptionPresenter extends Presenter {

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onReadMore(VideoItem video);
    }

    public TVShowDetailsDescriptionPresenter(Callbacks callbacks) {
        // A null argument leaves mCallbacks null, and summary clicks then do nothing.
        if (callbacks != null) {
            mCallbacks = callbacks;
        }
    }

    public static class ViewHolder extends Presenter.ViewHolder {
        TextView mTitle;
        TextView mYear;
        TextView mGenre;
        TextView mSummary;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tvshow_details_description, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        if (item instanceof VideoItem) {
            final VideoItem movie = (VideoItem) item;
            // getAdditional() must not return null, because the genre and summary lines
            // dereference it.
            VideoItem.Additional additional = movie.getAdditional();

            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mTitle.setText(movie.getTitle());
            viewHolder.mYear.setText(movie.getDate());
            viewHolder.mGenre.setText(additional.getGenreStringWithLimit(3));
            viewHolder.mSummary.setText(additional.getSummary());
            if (additional.getSummary() == null || additional.getSummary().length() == 0) {
                viewHolder.mSummary.setVisibility(View.INVISIBLE); // Hide TextView for holding space.
            } else {
                viewHolder.mSummary.setVisibility(View.VISIBLE);
            }

            // A new listener is set on each bind and captures the current item, so a recycled
            // holder reports the item it shows now.
            viewHolder.mSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallbacks != null) {
                        mCallbacks.onReadMore(movie);
                    }
                }
            });

            // Posting defers the check until the new text has been laid out; if it ran right away,
            // the ellipsis state could still reflect the previous text.
            viewHolder.mSummary.post(new Runnable() {
                @Override
                public void run() {
                    // the summary is focusable only when its content has been ellipsized
                    viewHolder.mSummary.setFocusable(Utils.hasTextViewEllipsized(viewHolder.mSummary));
                }
            });
        }
    }
}
