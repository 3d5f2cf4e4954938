/*
 * Builds a collage of up to four poster thumbnails for a group's preview videos and starts loading
 * each one through Fresco. A caller creates it with the preview list and the target cell size,
 * checks hasPreview, and then passes four drawee views to setPreviewImage. The number of previews
 * decides which views are shown and what share of the cell each one covers. loadPreviewImage then
 * fetches one poster per shown view. It reads back each view's max width and height, set during
 * the layout step, as Fresco resize hints, so layout has to happen before loading.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.net.Uri;
import androidx.percentlayout.widget.PercentFrameLayout;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

public class PreviewImageHandler {
    private Context mContext;
    /**
     * Compared against the collection type string in loadPreviewImage to decide whether each
     * preview supplies its own type or all previews share this one.
     */
    private String mVideoType;
    private List<PreviewVideo> mPreviewVideos;
    /**
     * Full cell size in pixels; half-height and quarter views get this size divided by two with
     * integer division, so a 301-pixel width gives 150.
     */
    private Common.Size mSize;

    public PreviewImageHandler(Context context, String videoType, List<PreviewVideo> previewVideos, Common.Size size) {
        mContext = context;
        mVideoType = videoType;
        mPreviewVideos = previewVideos;
        mSize = size;
    }

    /**
     * False for both a null and an empty list; in that case setPreviewImage leaves the views
     * untouched, so callers show their own fallback poster instead.
     */
    public boolean hasPreview() {
        return mPreviewVideos != null && mPreviewVideos.size() > 0;
    }

    /**
     * Preview count maps to layout as follows: 1 gives preview1 the whole cell; 2 gives preview1
     * and preview3 full width and half height; 3 gives preview1 the full-width half and preview3
     * and preview4 a quarter each; 4 or more gives all four views a quarter. Only the percent size
     * is changed here; each view keeps whatever position its layout params already hold.
     */
    public void setPreviewImage(SimpleDraweeView preview1, SimpleDraweeView preview2, SimpleDraweeView preview3, SimpleDraweeView preview4) {
        if (!hasPreview()) {
            return;
        }

        // Each cast assumes the view's parent is a PercentFrameLayout; any other parent makes it
        // throw ClassCastException. The one variable is reused for each view in turn.
        PercentFrameLayout.LayoutParams params = null;
        switch (mPreviewVideos.size()) {
            case 1:
                preview1.setVisibility(View.VISIBLE);
                preview2.setVisibility(View.GONE);
                preview3.setVisibility(View.GONE);
                preview4.setVisibility(View.GONE);

                params = (PercentFrameLayout.LayoutParams) preview1.getLayoutParams();
                // Percent values are fractions of the parent, so 1 means the full width or height
                // and .5f means half.
                params.getPercentLayoutInfo().heightPercent = 1;
                params.getPercentLayoutInfo().widthPercent = 1;
                preview1.setLayoutParams(params);
                preview1.setMaxWidth(mSize.getWidth());
                preview1.setMaxHeight(mSize.getHeight());

                loadPreviewImage(new SimpleDraweeView[]{preview1});
                break;
            case 2:
                preview1.setVisibility(View.VISIBLE);
                preview2.setVisibility(View.GONE);
                preview3.setVisibility(View.VISIBLE);
                preview4.setVisibility(View.GONE);

                params = (PercentFrameLayout.LayoutParams) preview1.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = 1;
                preview1.setLayoutParams(params);
                preview1.setMaxWidth(mSize.getWidth());
                // For a 300x200 cell, preview1 and preview3 each get a maximum of 300x100.
                preview1.setMaxHeight(mSize.getHeight() / 2);

                params = (PercentFrameLayout.LayoutParams) preview3.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = 1;
                preview3.setLayoutParams(params);
                preview3.setMaxWidth(mSize.getWidth());
                preview3.setMaxHeight(mSize.getHeight() / 2);

                loadPreviewImage(new SimpleDraweeView[]{preview1, preview3});
                break;
            case 3:
                preview1.setVisibility(View.VISIBLE);
                preview2.setVisibility(View.GONE);
                preview3.setVisibility(View.VISIBLE);
                preview4.setVisibility(View.VISIBLE);

                params = (PercentFrameLayout.LayoutParams) preview1.getLayoutParams();
                params.getPercentLayoutInfo().widthPercent = 1;
                params.getPercentLayoutInfo().heightPercent = .5f;
                preview1.setLayoutParams(params);
                preview1.setMaxWidth(mSize.getWidth());
                preview1.setMaxHeight(mSize.getHeight() / 2);

                // With three previews, preview3 and preview4 share the lower half; for a 300x200
                // cell each is capped at 150x100.
                params = (PercentFrameLayout.LayoutParams) preview3.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = .5f;
                preview3.setLayoutParams(params);
                preview3.setMaxWidth(mSize.getWidth() / 2);
                preview3.setMaxHeight(mSize.getHeight() / 2);

                params = (PercentFrameLayout.LayoutParams) preview4.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = .5f;
                preview4.setLayoutParams(params);
                preview4.setMaxWidth(mSize.getWidth() / 2);
                preview4.setMaxHeight(mSize.getHeight() / 2);

                loadPreviewImage(new SimpleDraweeView[]{preview1, preview3, preview4});
                break;
            // Covers a count of four and also any larger count; only four views go to
            // loadPreviewImage, so previews after the fourth are never loaded.
            default:
                preview1.setVisibility(View.VISIBLE);
                preview2.setVisibility(View.VISIBLE);
                preview3.setVisibility(View.VISIBLE);
                preview4.setVisibility(View.VISIBLE);

                params = (PercentFrameLayout.LayoutParams) preview1.getLayoutParams();
                params.getPercentLayoutInfo().widthPercent = .5f;
                params.getPercentLayoutInfo().heightPercent = .5f;
                preview1.setLayoutParams(params);
                preview1.setMaxWidth(mSize.getWidth() / 2);
                preview1.setMaxHeight(mSize.getHeight() / 2);

                params = (PercentFrameLayout.LayoutParams) preview2.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = .5f;
                preview2.setLayoutParams(params);
                preview2.setMaxWidth(mSize.getWidth() / 2);
                preview2.setMaxHeight(mSize.getHeight() / 2);

                params = (PercentFrameLayout.LayoutParams) preview3.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = .5f;
                preview3.setLayoutParams(params);
                preview3.setMaxWidth(mSize.getWidth() / 2);
                preview3.setMaxHeight(mSize.getHeight() / 2);

                params = (PercentFrameLayout.LayoutParams) preview4.getLayoutParams();
                params.getPercentLayoutInfo().heightPercent = .5f;
                params.getPercentLayoutInfo().widthPercent = .5f;
                preview4.setLayoutParams(params);
                preview4.setMaxWidth(mSize.getWidth() / 2);
                preview4.setMaxHeight(mSize.getHeight() / 2);


                loadPreviewImage(new SimpleDraweeView[]{preview1, preview2, preview3, preview4});
                break;
        }
    }

    /**
     * Matches previews[i] with mPreviewVideos.get(i) by index, so the list must hold at least
     * previews.length entries; setPreviewImage guarantees this by passing no more views than the
     * count allows.
     */
    private void loadPreviewImage(SimpleDraweeView[] previews) {
        for (int idx = 0; idx < previews.length; idx++) {
            PreviewVideo pv = mPreviewVideos.get(idx);

            String type;
            // A collection can mix video kinds, so each preview's own type is used there; for any
            // other type the handler's type is used for every poster.
            if (mVideoType.equals(Common.VideoType.COLLECTION.toString())) {
                type = pv.getType();
            } else {
                type = mVideoType;
            }

            Uri uri;
            // When additional data is present, the poster modification time is passed into the URI
            // as well; otherwise only the id and type go into it.
            if (pv.getAdditional() == null) {
                uri = Uri.parse(ConnectionManager.getPosterUri(pv.getId(), type));
            } else {
                uri = Uri.parse(ConnectionManager.getPosterUri(pv.getId(), type, pv.getAdditional().getPosterMtime()));
            }

            // Resize options reuse the max size set in setPreviewImage, so Fresco downsamples the
            // decoded poster toward the cell's share and not the full image size.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(previews[idx].getMaxWidth(), previews[idx].getMaxHeight()))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .build();

            // Center crop fills the whole view and trims any overflow, so posters with a different
            // aspect ratio leave no gaps in the collage.
            previews[idx].setScaleType(ImageView.ScaleType.CENTER_CROP);
            previews[idx].setController(controller);
        }
    }
}
