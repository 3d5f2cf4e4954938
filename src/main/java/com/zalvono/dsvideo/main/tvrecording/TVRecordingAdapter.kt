/*
 * Shows the provider's recording groups as grid or list rows and forwards clicks with the group
 * object itself. The layout is chosen from the global Common.sNavigationMode each time a holder is
 * created, not from viewType, so holders that already exist keep their old layout after the mode
 * changes.
 */
package com.zalvono.dsvideo.main.tvrecording

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.vos.video.GroupVo

class TVRecordingAdapter(private val provider: GroupProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface GroupProvider {
        fun getGroupList(): List<GroupVo.Group>
        fun onItemClicked(item: GroupVo.Group)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            val thumbnailView = LayoutInflater.from(parent.context).inflate(R.layout.tv_recording_grid_item, parent, false)
            TVRecordingGridViewHolder(thumbnailView)
        } else {
            val listView = LayoutInflater.from(parent.context).inflate(R.layout.tv_recording_list_item, parent, false)
            TVRecordingListViewHolder(listView)
        }
    }

    override fun getItemCount(): Int {
        return provider.getGroupList().size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Guards against a position past the provider's current list size.
        if (position >= itemCount) return
        val group = provider.getGroupList()[position]
        if (holder is TVRecordingGridViewHolder) {
            holder.setupView(group)
        } else if (holder is TVRecordingListViewHolder) {
            holder.setupView(group)
        }
        // The listener captures the group object instead of its index, so a click reports the
        // group that was bound, even if the list shifts later.
        holder.itemView.setOnClickListener { provider.onItemClicked(group) }
    }
}
