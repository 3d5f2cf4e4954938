/*
 * Binds one TV recording group into a list row. Every bind resizes the poster and preview area to
 * the list image size for TV recordings. It then shows either a collage of the group's preview
 * videos or a default playlist image, and sets the title.
 */
package com.zalvono.dsvideo.main.tvrecording

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.video.GroupVo
import com.zalvono.dsvideo.widget.CoverCollageView

class TVRecordingListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val poster: ImageView = itemView.findViewById(R.id.poster)
    private val previewLayout: ViewGroup = itemView.findViewById<FrameLayout>(R.id.preview_layout)
    private val coverCollage: CoverCollageView = itemView.findViewById(R.id.cover_collage)

    fun setupView(item: GroupVo.Group) {
        // The size is recomputed on each bind rather than once in an initializer, so both views
        // follow whatever Common reports for the current context.
        val imageSize = Common.getListImageSize(itemView.context, Common.VideoType.TV_RECORD)
        val params = FrameLayout.LayoutParams(imageSize.width, imageSize.height).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // One params object is assigned to both views, giving the poster and the preview the same
        // width, height and vertical centering.
        poster.layoutParams = params
        previewLayout.layoutParams = params

        val previewVideos = item.previewVideos
        // Visibility is set in both branches because holders are reused across items.
        if (previewVideos.isNotEmpty()) {
            previewLayout.visibility = View.VISIBLE
            poster.visibility = View.GONE
            coverCollage.loadPreviewImage(previewVideos, Common.VideoType.TV_RECORD)
        } else {
            previewLayout.visibility = View.GONE
            poster.visibility = View.VISIBLE
            val size = itemView.context.resources.getDimension(R.dimen.thumbnail_grid_mix_min_width)
                .toInt()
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
