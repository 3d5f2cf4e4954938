/*
 * Shows the season title row of a video list, indenting the title by the grid side spacing only in
 * grid mode.
 */
package com.zalvono.dsvideo.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.R

/**
 * Header view for videos
 *
 */
class HeaderViewHolder(itemView: View, isGridMode: Boolean) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.season_title)

    init {
        val layoutParams = title.layoutParams as ViewGroup.MarginLayoutParams
        // getDimension gives pixels as a Float, which toInt truncates; list mode sets the start
        // margin to zero instead.
        layoutParams.marginStart = if (isGridMode)
            itemView.context.resources.getDimension(R.dimen.thumbnail_grid_side_spacing).toInt()
        else
            0
        title.layoutParams = layoutParams
    }
}
