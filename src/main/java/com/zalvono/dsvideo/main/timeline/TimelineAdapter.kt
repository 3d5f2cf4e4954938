/*
 * Shows a timeline that mixes header rows and video thumbnail rows, taken from the provider's item
 * list, and picks a view holder from each item's viewType. The count, type and bind calls each ask
 * the provider for its list again, so that list must stay the same across those calls. The
 * constructor reads the HomeVideo API version once, and version 2 or higher turns on watch-ratio
 * display for every bound video.
 */
package com.zalvono.dsvideo.main.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.main.HeaderViewHolder
import com.zalvono.dsvideo.main.IVideoInfoProvider
import com.zalvono.dsvideo.main.VideoGridViewHolder
import com.zalvono.dsvideo.main.VideoListItem
import com.zalvono.dsvideo.net.ConnectionManager
import java.io.IOException

class TimelineAdapter(private val provider: TimelineProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mHasWatchRatio = false

    interface TimelineProvider : IVideoInfoProvider {
        fun getTimelineItems(): List<TimelineViewItem?>
        fun onItemClicked(position: Int)
    }

    override fun getItemViewType(position: Int): Int {
        // A position at or past the count falls back to the header type instead of reading past
        // the end of the list.
        if (position >= itemCount) return VIEW_TYPE_HEADER
        // A null item at a position that is being laid out throws here.
        return provider.getTimelineItems()[position]!!.viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only type 0 inflates a header, and every other viewType gets a video grid holder.
        return if (viewType == VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.session_title, parent, false)
            HeaderViewHolder(view, true)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.thumbnail_grid_item, parent, false)
            VideoGridViewHolder(provider, view)
        }
    }

    override fun getItemCount(): Int {
        return provider.getTimelineItems().size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= itemCount) return
        val viewItem = provider.getTimelineItems()[position]
        if (holder is HeaderViewHolder) {
            holder.title.text = viewItem!!.title
        } else if (holder is VideoGridViewHolder) {
            val item = viewItem!!.videoItem
            // A video row with a null videoItem skips setupView, so a recycled holder keeps
            // whatever it showed before.
            if (item != null) {
                holder.setupView(VideoListItem.createFromVideoItem(item), mHasWatchRatio)
            }
        }
        // The listener captures the position at bind time, and that index is what the provider
        // receives on click.
        holder.itemView.setOnClickListener { provider.onItemClicked(position) }
    }

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_VIDEO = 1
    }

    init {
        try {
            val apiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.HomeVideo")
            mHasWatchRatio = apiVersion >= 2
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
