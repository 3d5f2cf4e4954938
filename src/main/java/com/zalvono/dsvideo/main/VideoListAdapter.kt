/*
 * Feeds the provider's video list to a fast-scroll RecyclerView, choosing grid or list cells from
 * the global navigation mode. On each bind, the VideoItem at that position is converted to a
 * VideoListItem for the holder. A tap reports the position back to the provider.
 */
package com.zalvono.dsvideo.main

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.VideoItem
import com.zalvono.dsvideo.widget.FastScrollAdapter

/**
 * Adapter for the video list
 *
 */
class VideoListAdapter(private val provider: VideoListProvider) :
    FastScrollAdapter<RecyclerView.ViewHolder>() {

    interface VideoListProvider : IVideoInfoProvider {
        val videoItemList: List<VideoItem>
        fun onItemClicked(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The mode is read only when a holder is created, so holders that already exist keep their
        // layout.
        if (Common.sNavigationMode === Common.NavigationMode.THUMBNAIL_GRID) {
            var itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.thumbnail_grid_item, parent, false)
            return VideoGridViewHolder(provider, itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.thumbnail_list_item, parent, false)
            return VideoListViewHolder(provider, itemView)
        }
    }

    override fun getItemCount(): Int {
        return provider.videoItemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position past the current list size leaves the holder unbound.
        if (position >= itemCount) {
            return
        }

        val video = provider.videoItemList[position]

        if (holder is VideoListBaseViewHolder) {
            // The holder gets a fresh VideoListItem, so any changes it makes to it don't reach
            // provider.videoItemList.
            val videoListItem = VideoListItem.createFromVideoItem(video)
            holder.setupView(videoListItem)
        }

        holder.itemView.setOnClickListener {
            provider.onItemClicked(position)
        }
    }
}
