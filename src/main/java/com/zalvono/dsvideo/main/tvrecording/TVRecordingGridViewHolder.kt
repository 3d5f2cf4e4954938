/*
 * Binds one TV recording group into a grid cell. The poster frame gets a fixed aspect ratio once,
 * when the holder is built. Each bind then shows either a collage of the group's preview videos or
 * a default playlist image, and sets the title.
 */
package com.zalvono.dsvideo.main.tvrecording

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.video.GroupVo
import com.zalvono.dsvideo.widget.CoverCollageView

class TVRecordingGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val poster: ImageView = itemView.findViewById(R.id.poster)
    private val posterOuter: View = itemView.findViewById<FrameLayout>(R.id.poster_outer)
    private val previewLayout: ViewGroup = itemView.findViewById<FrameLayout>(R.id.preview_layout)
    private val coverCollage: CoverCollageView = itemView.findViewById(R.id.cover_collage)

    init {
        (posterOuter.layoutParams as ConstraintLayout.LayoutParams).apply {
            dimensionRatio = Common.getGridImageDimensionRatio(Common.VideoType.TV_RECORD)
            // Assigning the params back is what makes the view pick up the changed ratio on its
            // next layout.
            posterOuter.layoutParams = this
        }
    }

    fun setupView(item: GroupVo.Group) {
        val previewVideos = item.previewVideos

        // Both branches set both visibilities because a recycled holder may still show the other
        // mode from an earlier item.
        if (previewVideos.isNotEmpty()) {
            previewLayout.visibility = View.VISIBLE
            poster.visibility = View.GONE
            coverCollage.loadPreviewImage(previewVideos, Common.VideoType.TV_RECORD)
        } else {
            previewLayout.visibility = View.GONE
            poster.visibility = View.VISIBLE
            // One dimension is used as both bounds, so the default image is decoded at a size
            // sampled for a square of that many pixels.
            val size =
                itemView.context.resources.getDimension(R.dimen.thumbnail_grid_mix_min_width).toInt()
            val bitmap = Utils.decodeSampledBitmapFromResource(
                itemView.context.resources,
                R.drawable.default_playlist,
                size,
                size
            )
            poster.setImageBitmap(bitmap)
        }

        titleText.text = item.title
    }
}
