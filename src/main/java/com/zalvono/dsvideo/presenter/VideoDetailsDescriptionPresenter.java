/*
 * Fills the text block of a details screen from a VideoItem. It sets the title, year, genre,
 * classification, summary, crew, cast, duration, star rating and an unwatched label. The separator
 * views beside genre, classification and duration show only when that value exists. A click on the
 * summary goes to an optional Callbacks.onReadMore. After layout, the summary becomes focusable
 * only if its text is ellipsized, so the D-pad can reach it.
 */
package com.zalvono.dsvideo.presenter;

import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.model.VideoItem;

public class VideoDetailsDescriptionPresenter extends Presenter {

    /**
     * Fields stay package-private so the binding class can assign them when ButterKnife.bind runs
     * in the constructor.
     */
    public static class ViewHolder extends Presenter.ViewHolder {

        @BindView(R.id.title) TextView mTitle;
        @BindView(R.id.year) TextView mYear;
        @BindView(R.id.genre_split_line) View mGenreSplitLine;
        @BindView(R.id.genre) TextView mGenre;
        @BindView(R.id.duration_split_line) View mDurationSplitLine;
        @BindView(R.id.duration) TextView mDuration;
        @BindView(R.id.classification_split_line) View mClassificationSplitLine;
        @BindView(R.id.classification) TextView mClassification;
        @BindView(R.id.summary) TextView mSummary;
        @BindView(R.id.director) TextView mDirector;
        @BindView(R.id.writer) TextView mWriter;
        @BindView(R.id.cast) TextView mCast;
        @BindView(R.id.rating) RatingBar mRatingBar;
        @BindView(R.id.unwatched) TextView mUnwatched;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public interface Callbacks {
        void onReadMore(VideoItem item);
    }

    /**
     * Stays null when the presenter is built with null, and summary clicks then do nothing.
     */
    private Callbacks mCallbacks;

    public VideoDetailsDescriptionPresenter(@Nullable Callbacks callbacks) {
        super();
        if (callbacks != null) {
            mCallbacks = callbacks;
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the Leanback row adds the returned view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_details_description, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder vh, Object item) {
        if (item instanceof VideoItem) {

            final VideoItem movie = (VideoItem) item;
            // getAdditional() must return non-null; it is dereferenced below without a check.
            VideoItem.Additional additional = movie.getAdditional();

            final ViewHolder holder = (ViewHolder) vh;
            // Episodes use their tagline as the heading and every other type uses the title. Null
            // or empty falls back to the "unknown" string resource.
            String tagline = "tvshow_episode".equals(movie.getType()) ? movie.getTagline() : movie.getTitle();
            holder.mTitle.setText(TextUtils.isEmpty(tagline) ? vh.view.getContext().getString(R.string.unknown) : tagline);
            holder.mYear.setText(movie.getDate());

            // genre
            String genreStr = additional.getGenreStringWithLimit(3);
            // The genre text is capped at three entries. When it is empty, only the separator is
            // hidden; the empty text is still set.
            if (TextUtils.isEmpty(genreStr)) {
                holder.mGenreSplitLine.setVisibility(View.GONE);
            } else {
                holder.mGenreSplitLine.setVisibility(View.VISIBLE);
            }
            holder.mGenre.setText(genreStr);

            // classification
            String cer = movie.getCertificate();
            if (TextUtils.isEmpty(cer)) {
                holder.mClassificationSplitLine.setVisibility(View.GONE);
            } else {
                holder.mClassificationSplitLine.setVisibility(View.VISIBLE);
            }
            holder.mClassification.setText(cer);

            // summary
            holder.mSummary.setText(additional.getSummary());
            // INVISIBLE, unlike GONE, keeps the summary's space in the layout. getSummary() is
            // called again on each check.
            if (additional.getSummary() == null || additional.getSummary().length() == 0) {
                holder.mSummary.setVisibility(View.INVISIBLE);
            } else {
                holder.mSummary.setVisibility(View.VISIBLE);
            }
            // A new listener replaces the old one on every bind and captures the item bound this
            // time.
            holder.mSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallbacks != null) {
                        mCallbacks.onReadMore(movie);
                    }
                }
            });

            // crew
            holder.mDirector.setText(additional.getDirectorString());
            holder.mWriter.setText(additional.getWriterString());

            // cast
            holder.mCast.setText(additional.getActorString());

            // duration
            VideoItem.File[] files = additional.getFiles();
            // getFiles() must be non-null. Only the first file's duration is shown. With no files
            // the text is cleared and the separator hidden.
            if ( files.length > 0 ) {
                String durstr = files[0].getDuration();
                holder.mDuration.setText(durstr);
                holder.mDurationSplitLine.setVisibility(View.VISIBLE);
            } else {
                holder.mDuration.setText(null);
                holder.mDurationSplitLine.setVisibility(View.GONE);
            }

            /**
             * Summary might be cropped due to limited space. We should give it focus so that it
             * can be scrolled via D-pad.
             */
            holder.mSummary.post(new Runnable() {
                @Override
                public void run() {
                    // post defers the check until the TextView has been laid out, when its
                    // ellipsis state is known.
                    holder.mSummary.setFocusable(Utils.hasTextViewEllipsized(holder.mSummary));
                }
            });


            // rating
            float rating = movie.getRating();
            // -1 is treated as no rating and shown as zero stars.
            if ( rating == -1) {
                rating = 0;
            }

            // getType() must be non-null because equals is called on it. TV recordings get no
            // rating bar.
            if (movie.getType().equals("tv_record")) {
                holder.mRatingBar.setVisibility(View.GONE);
            } else {
                holder.mRatingBar.setVisibility(View.VISIBLE);
                // The value is halved before display, so 7.0 becomes 3.5 and -1 becomes 0.
                holder.mRatingBar.setRating(rating/2);
            }

            // unwatched mark
            if (movie.isUnWatched()) {
                holder.mUnwatched.setVisibility(View.VISIBLE);
            } else {
                holder.mUnwatched.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Nothing is released on unbind; text, visibility and the click listener stay until the next
     * bind.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // leave it empty
    }
}
