/*
 * Holds one timeline row: a viewType from TimelineAdapter's constants plus a header title or a
 * video item. The two factories each set only the field that matches the type.
 */
package com.zalvono.dsvideo.main.timeline

import com.zalvono.dsvideo.VideoItem

data class TimelineViewItem(
        var viewType: Int = 0,
        var title: String? = null,
        var videoItem: VideoItem? = null) {
    companion object {
        @JvmStatic
        fun createHeader(title: String?): TimelineViewItem {
            // The title may be null, and the adapter then sets null header text.
            val timelineViewItem = TimelineViewItem()
            timelineViewItem.viewType = TimelineAdapter.VIEW_TYPE_HEADER
            timelineViewItem.title = title
            return timelineViewItem
        }

        @JvmStatic
        fun createVideo(videoItem: VideoItem?): TimelineViewItem {
            val timelineViewItem = TimelineViewItem()
            timelineViewItem.viewType = TimelineAdapter.VIEW_TYPE_VIDEO
            timelineViewItem.videoItem = videoItem
            return timelineViewItem
        }
    }
}
