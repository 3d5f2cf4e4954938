/*
 * Shows up to four video poster thumbnails as a collage, using a fixed set of four image views
 * from an inflated layout. loadPreviewImage is the entry point: it calls setPreviewSize with the
 * list size, which hides surplus views and rewires each visible view's constraints against two
 * guidelines, then starts one Fresco request per poster. The inner border, read from XML or set by
 * setInnerBorder, is only stored and takes effect on the next setPreviewSize call, so it has to be
 * set before loading.
 */
package com.zalvono.dsvideo.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.vos.video.PreviewVideo

class CoverCollageView : ConstraintLayout {
    var previewDraweeViewArray: Array<SimpleDraweeView>
    /**
     * Pixel gap between neighbouring thumbnails; each side of a gap gets half of it, so an odd
     * value loses one pixel (5 gives 2 + 2 = 4).
     */
    private var innerBorder: Int = 0
    private val coverCollageRoot: ConstraintLayout
    /**
     * Dividing lines for the grid: guidelineH separates upper from lower thumbnails, guidelineV
     * separates left from right.
     */
    private val guidelineH: Guideline
    private val guidelineV: Guideline

    /**
     * Reads no attributes, so the inner border stays 0 until setInnerBorder is called.
     */
    constructor(context: Context) : super(context) {

        inflate(context, R.layout.cover_collage_layout, this)
        previewDraweeViewArray = arrayOf(
            findViewById(R.id.preview_image_1),
            findViewById(R.id.preview_image_2),
            findViewById(R.id.preview_image_3),
            findViewById(R.id.preview_image_4)
        )
        coverCollageRoot = findViewById(R.id.cover_collage_root)
        guidelineH = findViewById(R.id.guideline_h)
        guidelineV = findViewById(R.id.guideline_v)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        inflate(context, R.layout.cover_collage_layout, this)
        previewDraweeViewArray = arrayOf(
            findViewById(R.id.preview_image_1),
            findViewById(R.id.preview_image_2),
            findViewById(R.id.preview_image_3),
            findViewById(R.id.preview_image_4)
        )
        coverCollageRoot = findViewById(R.id.cover_collage_root)
        guidelineH = findViewById(R.id.guideline_h)
        guidelineV = findViewById(R.id.guideline_v)

        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.cover_collage_layout, this)
        previewDraweeViewArray = arrayOf(
            findViewById(R.id.preview_image_1),
            findViewById(R.id.preview_image_2),
            findViewById(R.id.preview_image_3),
            findViewById(R.id.preview_image_4)
        )
        coverCollageRoot = findViewById(R.id.cover_collage_root)
        guidelineH = findViewById(R.id.guideline_h)
        guidelineV = findViewById(R.id.guideline_v)

        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet) {
        // A missing attribute falls back to a border of 0.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CoverCollageView)
        // first attribute of the CoverCollageView styleable: the inner border size
        setInnerBorder(ta.getDimensionPixelSize(0, 0))
        ta.recycle()
    }

    fun setInnerBorder(size: Int) {
        // Already laid-out thumbnails keep their old margins until setPreviewSize runs again.
        innerBorder = size
    }

    fun setPreviewSize(previewSize: Int) {
        // A count of zero or less leaves the previous visibility and constraints untouched, so an
        // empty list keeps the old collage on screen.
        if (previewSize <= 0) return

        setThumbnailVisibility(previewSize)

        val innerMargin = innerBorder / 2
        // Layouts by count: 1 fills the root; 2 stacks two views above and below guidelineH; 3
        // puts one full-width view on top and splits the lower part at guidelineV; any count of 4
        // or more uses a 2x2 grid.
        when (previewSize) {
            1 -> {
                setPreviewThumbnailParams(previewDraweeViewArray[0], PARENT, PARENT, PARENT, PARENT)
            }
            2 -> {
                setPreviewThumbnailParams(
                    previewDraweeViewArray[0], PARENT, PARENT, PARENT, guidelineH.id,
                    marginSet = MarginSet(bottom = innerMargin)
                )
                setPreviewThumbnailParams(previewDraweeViewArray[1], PARENT, PARENT, guidelineH.id, PARENT, MarginSet(top = innerMargin))
            }
            3 -> {
                setPreviewThumbnailParams(
                    previewDraweeViewArray[0], PARENT, PARENT, PARENT, guidelineH.id,
                    marginSet = MarginSet(bottom = innerMargin)
                )
                setPreviewThumbnailParams(
                    previewDraweeViewArray[1], PARENT, guidelineV.id, guidelineH.id, PARENT,
                    marginSet = MarginSet(top = innerMargin, end = innerMargin)
                )
                setPreviewThumbnailParams(
                    previewDraweeViewArray[2], guidelineV.id, PARENT, guidelineH.id, PARENT,
                    marginSet = MarginSet(top = innerMargin, start = innerMargin)
                )
            }
            else -> {
                setPreviewThumbnailParams(
                    previewDraweeViewArray[0], PARENT, guidelineV.id, PARENT, guidelineH.id,
                    marginSet = MarginSet(bottom = innerMargin, end = innerMargin)
                )
                setPreviewThumbnailParams(
                    previewDraweeViewArray[1], guidelineV.id, PARENT, PARENT, guidelineH.id,
                    marginSet = MarginSet(bottom = innerMargin, top = 0, start = innerMargin)
                )
                setPreviewThumbnailParams(
                    previewDraweeViewArray[2], PARENT, guidelineV.id, guidelineH.id, PARENT,
                    marginSet = MarginSet(top = innerMargin, end = innerMargin)
                )
                setPreviewThumbnailParams(
                    previewDraweeViewArray[3], guidelineV.id, PARENT, guidelineH.id, PARENT,
                    marginSet = MarginSet(top = innerMargin, start = innerMargin)
                )
            }
        }
    }

    /**
     * Visible views come first and the rest are set to GONE, so hidden ones take no space. For a
     * count above four, the first loop makes all four visible and then throws at index 4; the
     * exception is caught and printed, and the second loop's range would be empty anyway.
     */
    private fun setThumbnailVisibility(currentVisibleRange: Int) {
        try {
            for (i in 0 until currentVisibleRange) previewDraweeViewArray[i].visibility = View.VISIBLE
            for (i in currentVisibleRange until PREVIEW_THUMBNAIL_COUNT) previewDraweeViewArray[i].visibility = View.GONE
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }

    }

    /**
     * Each call clones the root's current constraints, rewires all four sides of one view and
     * applies the result, so constraints set by earlier calls for other views are kept. Each side
     * links to the same side of its anchor (start to start, bottom to bottom), which places edges
     * flush against PARENT and against the zero-size guidelines.
     */
    private fun setPreviewThumbnailParams(
        view: View, anchorStart: Int, anchorEnd: Int, anchorTop: Int,
        anchorBottom: Int, marginSet: MarginSet = MarginSet(0, 0, 0, 0)
    ) {
        val set = ConstraintSet()
        set.clone(coverCollageRoot)
        set.connect(view.id, ConstraintSet.START, anchorStart, ConstraintSet.START, marginSet.start)
        set.connect(view.id, ConstraintSet.END, anchorEnd, ConstraintSet.END, marginSet.end)
        set.connect(view.id, ConstraintSet.TOP, anchorTop, ConstraintSet.TOP, marginSet.top)
        set.connect(view.id, ConstraintSet.BOTTOM, anchorBottom, ConstraintSet.BOTTOM, marginSet.bottom)
        set.applyTo(coverCollageRoot)
    }

    /**
     * forceType, when given, overrides each item's own type; if both are null, an empty string is
     * used as the type. Items after the fourth are skipped by the loop.
     */
    fun loadPreviewImage(previewVideos: List<PreviewVideo>, forceType: Common.VideoType? = null) {
        setPreviewSize(previewVideos.size)
        for (i in 0 until minOf(previewVideos.size, PREVIEW_THUMBNAIL_COUNT)) {
            val type = forceType ?: previewVideos[i].type ?: ""

            // If additional is present, its posterMtime is also passed to the poster URI;
            // otherwise the URI is built from id and type only. Decoding is resized to 720 by 720
            // pixels.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(
                if (previewVideos[i].additional == null)
                    Uri.parse(ConnectionManager.getPosterUri(previewVideos[i].id, type.toString()))
                else
                    Uri.parse(
                        ConnectionManager.getPosterUri(
                            previewVideos[i].id,
                            type.toString(),
                            previewVideos[i].additional.posterMtime
                        )
                    )
            )
                .setResizeOptions(ResizeOptions(720, 720))
                .build()

            val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .build()

            // CENTER_CROP fills each cell and crops posters whose aspect ratio differs from the
            // cell's.
            previewDraweeViewArray[i].scaleType = ImageView.ScaleType.CENTER_CROP
            previewDraweeViewArray[i].controller = controller
        }
    }

    /**
     * Per-side pixel margins for setPreviewThumbnailParams; sides left out default to 0.
     */
    data class MarginSet(
        var start: Int = 0,
        var end: Int = 0,
        var top: Int = 0,
        var bottom: Int = 0
    )

    companion object {
        /**
         * Number of image views in the layout; bounds both the visibility loop and the loading
         * loop.
         */
        private const val PREVIEW_THUMBNAIL_COUNT = 4
        private const val PARENT = ConstraintSet.PARENT_ID
    }
}
