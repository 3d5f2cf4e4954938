/*
 * Binds one VideoListItem to a list row. It picks the effective video type, sizes the poster and
 * fills the title, year and genre texts. It then shows either a watch-progress chart or an
 * unwatched mark, and wires the shortcut button to a quick-action menu. Finally it starts a Fresco
 * poster load. getTitleText, getYearText and getQuickAction come from VideoListBaseViewHolder.
 * Every branch sets each view's visibility explicitly, so no value left from an earlier bind
 * survives.
 */
package com.zalvono.dsvideo.main

import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.Common.VideoType
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.utils.toVisibility
import java.util.Locale

class VideoListViewHolder(
        private val provider: IVideoInfoProvider,
        itemView: View
) : VideoListBaseViewHolder(provider, itemView) {
    private val titleText = itemView.findViewById<TextView>(R.id.title)
    private val yearText = itemView.findViewById<TextView>(R.id.year)
    private val genreText = itemView.findViewById<TextView>(R.id.genre)
    private val poster = itemView.findViewById<SimpleDraweeView>(R.id.thumbnail)
    private val shortcut = itemView.findViewById<ImageView>(R.id.shortcut)

    internal val watchStatus: ImageView = itemView.findViewById(R.id.watch_status)
    internal val unwatchMark: View = itemView.findViewById(R.id.unwatch_mark)

    override fun setupView(item: VideoListItem, hasWatchRatio: Boolean) {

        // The item's own type overrides the provider's, upper-cased to match the enum; for example
        // "tvshow" becomes TVSHOW. valueOf throws if the string names no constant.
        var type = provider.videoType
        item.type?.let {
            type = Common.VideoType.valueOf(it.toUpperCase(Locale.ENGLISH))
        }

        // The poster frame gets a type-dependent fixed size and is centred vertically in the row.
        val size = Common.getListImageSize(itemView.context, type)
        val params = FrameLayout.LayoutParams(size.width, size.height)
        params.gravity = Gravity.CENTER_VERTICAL
        poster.layoutParams = params

        titleText.text = getTitleText(type, item)
        yearText.text = getYearText(type, item)
        // Collection rows show a label for the item's type, other rows show the channel name, and
        // an empty string stands for nothing.
        var genre = if (type == VideoType.COLLECTION) {
            Common.getTypeStrFromString(item.type?.toLowerCase(Locale.ENGLISH))
        } else if (item.channelName != null) {
            item.channelName
        } else {
            ""
        }
        // isEmpty is true for both null and "", so either case hides the genre view.
        if (TextUtils.isEmpty(genre)) {
            genreText.visibility = View.GONE
        } else {
            genreText.visibility = View.VISIBLE
            genreText.text = genre
        }

        // Indicators appear only when the item carries a ratio and the caller allows it; TV show
        // rows never show them.
        val wRatio = item.watchRatio
        if (wRatio != null && hasWatchRatio) {
            if (type != VideoType.TVSHOW) {
                // The chart is drawn only for partial progress: 0.4 shows it, while 0 or 1 hides
                // it.
                if (Common.gIsShowWatchRatio && wRatio > 0 && wRatio < 1) {
                    watchStatus.visibility = View.VISIBLE
                    Common.drawWatchStatusChart(itemView.context, watchStatus, wRatio, false)
                } else {
                    watchStatus.visibility = View.GONE
                }
                // The unwatched mark needs a ratio of exactly 0 and the global setting turned on.
                unwatchMark.visibility = if (Common.gIsShowUnwatchMark && wRatio == 0f) View.VISIBLE else View.GONE
            } else {
                watchStatus.visibility = View.GONE
                unwatchMark.visibility = View.GONE
            }
        } else {
            watchStatus.visibility = View.GONE
            unwatchMark.visibility = View.GONE
        }

        // The listener is replaced on every bind, so it always captures the current item.
        shortcut.setOnClickListener {
            val quickAction = getQuickAction(item, it, object : OnSetWatchRatioListener {
                // Writes the new ratio into the item so later binds agree with the marks: watched
                // sets 1f, unwatched sets 0f.
                override fun onSetWatchRatio(isWatched: Boolean) {
                    watchStatus.visibility = View.GONE
                    if (isWatched) {
                        item.watchRatio = 1f
                        unwatchMark.visibility = View.GONE
                    } else {
                        item.watchRatio = 0f
                        unwatchMark.visibility = if (Common.gIsShowUnwatchMark) View.VISIBLE else View.GONE
                    }
                }
            })
            // When getQuickAction returns null, tapping does nothing.
            quickAction?.show()
        }

        // The modification time is added to the poster URI only when known; type.toString() gives
        // the enum constant's name.
        val posterTime = item.posterMTime
        val posterUriString = if (posterTime == null) {
            ConnectionManager.getPosterUri(item.id, type.toString())
        } else {
            ConnectionManager.getPosterUri(item.id, type.toString(), posterTime)
        }
        val posterUri = Uri.parse(posterUriString)

        // Decoding is resized toward 720x720 so large posters don't load at full resolution.
        val request = ImageRequestBuilder.newBuilderWithSource(posterUri)
                .setResizeOptions(ResizeOptions(720, 720))
                .build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build()
        // Depends on the provider's type, not the per-item type resolved above.
        shortcut.visibility = (provider.videoType != VideoType.TVSHOW).toVisibility()
        // Centre-crop fills the fixed-size frame set earlier without distortion.
        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        poster.controller = controller
    }
}
