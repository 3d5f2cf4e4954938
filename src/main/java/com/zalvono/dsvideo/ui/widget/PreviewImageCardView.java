/*
 * Extends the project's image card with a hidden area of four preview image slots. The card uses a
 * layout returned by getLayoutResId, and the constructor looks up the preview group and its four
 * ImageViews by id once super has finished. The preview group starts GONE, and callers size it,
 * make it visible and fill the images through the accessors.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;

/**
 *  An image card view that also supports previewing images.
 */

public class PreviewImageCardView extends CustomImageCardView {

    private ImageView mPreview1, mPreview2, mPreview3, mPreview4;
    private ViewGroup mPreviewLayout;

    public PreviewImageCardView(Context context) {
        this(context, null);
    }

    public PreviewImageCardView(Context context, AttributeSet attrs) {
        // Falls back to the Leanback image card style attribute so XML-inflated cards get the same
        // default styling as the library card.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public PreviewImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs after the super constructor, so the lookups below find views only if super has
        // already inflated the preview layout.
        buildImageCardView();
    }

    private void buildImageCardView() {
        mPreviewLayout = (ViewGroup) findViewById(R.id.preview_images);
        mPreview1 = (ImageView) findViewById(R.id.preview_image_1);
        mPreview2 = (ImageView) findViewById(R.id.preview_image_2);
        mPreview3 = (ImageView) findViewById(R.id.preview_image_3);
        mPreview4 = (ImageView) findViewById(R.id.preview_image_4);

        // Previews are hidden by default, and callers must make the group visible through
        // getPreviewLayout.
        mPreviewLayout.setVisibility(GONE);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.preview_image_card_view;
    }

    /**
     * Changes the existing layout params in place and sets them again to request a relayout. This
     * needs the preview group to already have layout params, which inflation into a parent
     * supplies.
     */
    public void setPreviewDimensions(int width, int height) {
        ViewGroup.LayoutParams lp = mPreviewLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mPreviewLayout.setLayoutParams(lp);
    }

    public ViewGroup getPreviewLayout() {
        return mPreviewLayout;
    }

    public ImageView getPreview1() {
        return mPreview1;
    }

    public ImageView getPreview2() {
        return mPreview2;
    }

    public ImageView getPreview3() {
        return mPreview3;
    }

    public ImageView getPreview4() {
        return mPreview4;
    }
}
