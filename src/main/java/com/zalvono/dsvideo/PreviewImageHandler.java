/*
 * Lays out up to four preview thumbnails in a fixed set of four ImageViews and loads them with
 * Glide. setPreviewImage picks a layout from the number of preview URLs, hides unused views and
 * sizes the rest from the given box. loadPreviewImage then binds the visible views to URLs in
 * order. With no URLs it returns without touching any view.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class PreviewImageHandler {

    private Context mContext;
    private List<String> mPreviewUrls;

    public PreviewImageHandler(Context context, List<String> previewUrls) {
        mContext = context;
        mPreviewUrls = previewUrls;
    }

    /**
     * False for both a null and an empty URL list.
     */
    public boolean hasPreview() {
        return mPreviewUrls != null && mPreviewUrls.size() > 0;
    }

    public void setPreviewImage(ImageView img0, ImageView img1, ImageView img2, ImageView img3,
                                int width, int height) {
        if (!(hasPreview())) {
            return;
        }
        // Each branch relies on every view already having layout params, since they are read and
        // modified in place.
        int count = mPreviewUrls.size();
        switch (count) {
            // One URL: img0 alone fills the whole box, e.g. 400x300 stays 400x300.
            case 1:
                img0.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);

                ViewGroup.LayoutParams params0 = img0.getLayoutParams();
                params0.width = width;
                params0.height = height;
                img0.setLayoutParams(params0);

                loadPreviewImage(img0);

                break;
            // Two URLs: img0 and img2 each take full width and half height, e.g. 400x150 each for
            // a 400x300 box; integer division drops the odd pixel, so a height of 301 gives 150.
            case 2:
                img0.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);

                ViewGroup.LayoutParams params1 = img0.getLayoutParams();
                params1.width = width;
                int height1 = height / 2;
                params1.height = height1;
                img0.setLayoutParams(params1);

                ViewGroup.LayoutParams params2 = img2.getLayoutParams();
                params2.width = width;
                params2.height = height1;
                img2.setLayoutParams(params2);

                loadPreviewImage(img0, img2);

                break;
            // Three URLs: img0 spans the top at full width and half height, while img2 and img3
            // split the bottom half, e.g. 400x150 above two 200x150 tiles.
            case 3:
                img0.setVisibility(View.VISIBLE);
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params3 = img0.getLayoutParams();
                params3.width = width;
                int height2 = height / 2;
                params3.height = height2;
                img0.setLayoutParams(params3);

                ViewGroup.LayoutParams params4 = img2.getLayoutParams();
                int width1 = width / 2;
                params4.width = width1;
                params4.height = height2;
                img2.setLayoutParams(params4);

                ViewGroup.LayoutParams params5 = img3.getLayoutParams();
                params5.width = width1;
                params5.height = height2;
                img3.setLayoutParams(params5);

                loadPreviewImage(img0, img2, img3);

                break;
            // Four or more URLs: a 2x2 grid of equal tiles, e.g. 200x150 each; URLs past the
            // fourth are never shown.
            default:
                img0.setVisibility(View.VISIBLE);
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params6 = img0.getLayoutParams();
                int width2 = width / 2;
                params6.width = width2;
                int height3 = height / 2;
                params6.height = height3;
                img0.setLayoutParams(params6);

                ViewGroup.LayoutParams params7 = img1.getLayoutParams();
                params7.width = width2;
                params7.height = height3;
                img1.setLayoutParams(params7);

                ViewGroup.LayoutParams params8 = img2.getLayoutParams();
                params8.width = width2;
                params8.height = height3;
                img2.setLayoutParams(params8);

                ViewGroup.LayoutParams params9 = img3.getLayoutParams();
                params9.width = width2;
                params9.height = height3;
                img3.setLayoutParams(params9);

                loadPreviewImage(img0, img1, img2, img3);
                break;
        }
    }

    /**
     * View i gets URL i, so the argument order decides placement, e.g. in the two-URL case img2
     * shows the second URL. The three apply calls merge: center crop to fill the view, disk
     * caching of both source and resized images, and a black placeholder until the load finishes.
     */
    private void loadPreviewImage(ImageView... imgViews) {
        for (int i = 0; i < imgViews.length; i++) {
            Glide.with(mContext)
                    .load(mPreviewUrls.get(i))
                    .apply(new RequestOptions().centerCrop())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .apply(new RequestOptions().placeholder(new ColorDrawable(Color.BLACK)))
                    .into(imgViews[i]);
        }
    }
}
