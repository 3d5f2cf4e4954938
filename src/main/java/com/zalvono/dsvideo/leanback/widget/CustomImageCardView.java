/*
 * Inflates its layout into the card once, in the constructor, and keeps each view it finds by id.
 * The setters and getters then work on those kept views, changing content, visibility and layout
 * sizes. The two widths of the progress bar are set separately, from values a caller computes. The
 * two watched marks are only handed out as views, for a caller to show or hide.
 */
package com.zalvono.dsvideo.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.zalvono.dsvideo.R;

/**
 * An image card: the main image with the watch-progress bar, the unwatched and the last-watched
 * marks on it, and under it the title, the content text and a badge. The views come from
 * {@link #getLayoutResId()}, which a card with more views overrides (keeping these ids).
 */
public class CustomImageCardView extends BaseCardView {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mContentView;
    private ImageView mBadgeImage;
    private View mWatchRatioField;
    private View mWatchRatioBar;
    private ImageView mUnwatchedImage;
    private ImageView mLastWatchedImage;

    public CustomImageCardView(Context context) {
        this(context, null);
    }

    public CustomImageCardView(Context context, AttributeSet attrs) {
        // Takes its default style from the theme's imageCardViewStyle attribute.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public CustomImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutResId runs inside the constructor, before a subclass's own fields are set, so
        // an override must return a fixed layout id. The layout must contain every id found below;
        // findViewById returns null for a missing one, and the matching setter would then throw a
        // NullPointerException.
        LayoutInflater.from(context).inflate(getLayoutResId(), this);
        mImageView = findViewById(R.id.main_image);
        mTitleView = findViewById(R.id.title_text);
        mContentView = findViewById(R.id.content_text);
        mBadgeImage = findViewById(R.id.extra_badge);
        mWatchRatioField = findViewById(R.id.watch_ratio_field);
        mWatchRatioBar = findViewById(R.id.watch_ratio_bar);
        mUnwatchedImage = findViewById(R.id.unwatched_image);
        mLastWatchedImage = findViewById(R.id.last_watched_image);
    }

    public int getLayoutResId() {
        return R.layout.image_card_view;
    }

    public ImageView getMainImageView() {
        return mImageView;
    }

    /**
     * A null drawable leaves the image space empty.
     */
    public void setMainImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
        // INVISIBLE keeps the image's place in the layout, unlike the badge's GONE.
        mImageView.setVisibility(drawable == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void setMainImageDimensions(int width, int height) {
        // The image already has layout params from the inflated layout. Setting them again with
        // setLayoutParams asks for a new layout; changing the fields alone would not. Widths and
        // heights are pixels, or constants such as ViewGroup.LayoutParams.MATCH_PARENT.
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mImageView.setLayoutParams(lp);
    }

    /**
     * A null drawable hides the badge.
     */
    public void setBadgeImage(Drawable drawable) {
        mBadgeImage.setImageDrawable(drawable);
        // GONE takes the badge out of the layout, so it uses no space.
        mBadgeImage.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setTitleText(CharSequence text) {
        mTitleView.setText(text);
    }

    /**
     * Empty text hides the content line.
     */
    public void setContentText(CharSequence text) {
        mContentView.setText(text);
        // TextUtils.isEmpty counts null as empty too, so null text also hides the line.
        mContentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public View getWatchRatioField() {
        return mWatchRatioField;
    }

    public void setWatchRatioFieldWidth(int width) {
        // Same as setMainImageDimensions: the existing params are changed and applied again, so
        // the new width takes effect.
        ViewGroup.LayoutParams lp = mWatchRatioField.getLayoutParams();
        lp.width = width;
        mWatchRatioField.setLayoutParams(lp);
    }

    public void setWatchRatioBarWidth(int width) {
        ViewGroup.LayoutParams lp = mWatchRatioBar.getLayoutParams();
        lp.width = width;
        mWatchRatioBar.setLayoutParams(lp);
    }

    public ImageView getUnwatchedImage() {
        return mUnwatchedImage;
    }

    public ImageView getLastWatchedImage() {
        return mLastWatchedImage;
    }
}
