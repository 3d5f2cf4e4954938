/*
 * Binds one video to a grid cell: a title, a year or episode line, watch-progress marks, a poster
 * and a shortcut button that opens the quick-action menu. The constructor sets the poster box's
 * aspect ratio once, from the provider's type. setupView runs on every bind and uses the item's
 * own type when it has one. The quick-action callback writes the new watch ratio into the item and
 * updates the marks in place.
 */
package com.zalvono.dsvideo.main

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.utils.toVisibility

import java.util.Locale

/**
 * ViewHolder for grid view
 *
 */
class VideoGridViewHolder(provider: IVideoInfoProvider, itemView: View) :
    VideoListBaseViewHolder(provider, itemView) {
    private val provider: IVideoInfoProvider
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val yearText: TextView = itemView.findViewById(R.id.year)
    private val poster: SimpleDraweeView = itemView.findViewById(R.id.poster)
    private val posterOuter: View = itemView.findViewById(R.id.poster_outer)
    private val shortcut: ImageView = itemView.findViewById(R.id.shortcut)
    val watchStatus: ImageView
    val unwatchMark: View

    init {
        this.provider = provider
        watchStatus = itemView.findViewById(R.id.watch_status)
        unwatchMark = itemView.findViewById(R.id.unwatch_mark)

        // The ratio depends only on the provider's type, so all cells share one poster shape even
        // when items carry their own types.
        val layoutParams = posterOuter.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = Common.getGridImageDimensionRatio(provider.videoType)
        posterOuter.layoutParams = layoutParams
    }

    override fun setupView(item: VideoListItem, hasWatchRatio: Boolean) {
        var videoType = provider.videoType
        // The item's type is upper-cased with an English locale to match the enum names; a string
        // with no matching constant makes valueOf throw.
        if (item.type != null) {
            videoType = Common.VideoType.valueOf(item.type!!.uppercase(Locale.ENGLISH))
        }

        titleText.text = getTitleText(videoType, item)
        yearText.text = getYearText(videoType, item)

        // Only movies, TV shows and episodes keep the year line; GONE makes the other types take
        // no space.
        val showYear = when (videoType) {
            Common.VideoType.MOVIE, Common.VideoType.TVSHOW, Common.VideoType.TVSHOW_EPISODE ->
                true

            else ->
                false
        }
        yearText.visibility = if (showYear) View.VISIBLE else View.GONE

        val watchRatio = item.watchRatio
        // Every branch sets both views explicitly, because a recycled holder would otherwise keep
        // the marks of its previous item.
        if (watchRatio != null && hasWatchRatio) {
            if (videoType != Common.VideoType.TVSHOW) {
                // The chart is drawn only for a partly watched item, e.g. 0.4; ratios of 0 and 1
                // fall outside the open range and hide it.
                if (Common.gIsShowWatchRatio && watchRatio > 0.0f && watchRatio < 1.0f) {
                    watchStatus.visibility = View.VISIBLE
                    Common.drawWatchStatusChart(itemView.context, watchStatus, watchRatio, false)
                } else {
                    watchStatus.visibility = View.GONE
                }

                // The mark needs a ratio of exactly 0, so 0.4 shows the chart but no mark.
                unwatchMark.visibility =
                    if (Common.gIsShowUnwatchMark && watchRatio == 0.0f) View.VISIBLE else View.GONE
            } else {
                watchStatus.visibility = View.GONE
                unwatchMark.visibility = View.GONE
            }
        } else {
            watchStatus.visibility = View.GONE
            unwatchMark.visibility = View.GONE
        }

        val requestUri = if (item.posterMTime == null) {
            ConnectionManager.getPosterUri(item.id, videoType.toString())
        } else {
            ConnectionManager.getPosterUri(item.id, videoType.toString(), item.posterMTime)
        }

        // Fresco is asked to downsample the poster to about 720 by 720, and CENTER_CROP fills the
        // box shaped by the constructor.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(requestUri))
            .setResizeOptions(ResizeOptions(720, 720))
            .build()

        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .build()

        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        poster.controller = controller

        // The shortcut follows the provider's type, not the item's resolved type.
        shortcut.visibility = (provider.videoType != Common.VideoType.TVSHOW).toVisibility()
        shortcut.setOnClickListener { v ->
            getQuickAction(item, v, object : VideoListBaseViewHolder.OnSetWatchRatioListener {
                override fun onSetWatchRatio(isWatched: Boolean) {
                    watchStatus.visibility = View.GONE
                    // This keeps the same rule as setupView: watched means ratio 1 with no mark,
                    // and unwatched means ratio 0 with the mark if the global setting allows it.
                    if (isWatched) {
                        item.watchRatio = 1.0f
                        unwatchMark.visibility = View.GONE
                    } else {
                        item.watchRatio = 0.0f
                        unwatchMark.visibility = if (Common.gIsShowUnwatchMark) View.VISIBLE else View.GONE
                    }
                }
            })?.show()
        }
    }
}
