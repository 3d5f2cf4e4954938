/*
 * A mutable list-row model built from either a VideoItem or a FolderContent by copying the fields
 * the list shows. Folder entries keep their metadata under additional.metadata, while the entry's
 * own id is stored separately in fileId. isSingleFileItem reads fileId to tell the two kinds of
 * row apart.
 */
package com.zalvono.dsvideo.main

import com.zalvono.dsvideo.VideoItem
import com.zalvono.dsvideo.main.folder.FolderContent

data class VideoListItem(
        var id: String,
        var title: String?,
        var tagline: String?,
        var date: String?,
        var season: Int?,
        var episode: Int?,
        var channelName: String?,
        var watchRatio: Float?,
        var posterMTime: String?,
        var type: String?,
        var fileId: String?
){
    /**
     * Starting values for the factories: empty id, season and episode 0, everything else null; the
     * factories then overwrite all fields but fileId.
     */
    constructor() : this("", null, null, null, 0,
            0, null, null, null, null, null)

    companion object {
        // fileId is never assigned here, so rows from this factory report false from
        // isSingleFileItem.
        fun createFromVideoItem(item: VideoItem): VideoListItem {
            return VideoListItem().also {
                it.id = item.id
                it.title = item.title
                it.tagline = item.tagline
                it.date = item.date
                it.season = item.season
                it.episode = item.episode
                it.channelName = item.channelName
                it.watchRatio = item.additional?.watchRatio
                it.posterMTime = item.additional?.posterMtime
                it.type = item.type
            }
        }

        fun createFromFolderContent(item: FolderContent): VideoListItem {
            return VideoListItem().also {
                // Falls back to an empty id when the folder entry has no metadata.
                it.id = item.additional?.metadata?.id ?: ""
                it.title = item.title
                it.tagline = item.additional?.metadata?.tagline
                it.date = item.additional?.metadata?.date
                it.season = item.additional?.metadata?.season
                it.episode = item.additional?.metadata?.episode
                it.channelName = item.additional?.metadata?.channelName
                it.watchRatio = item.additional?.metadata?.watchRatio
                it.posterMTime = item.additional?.metadata?.additional?.posterMtime
                it.type = item.additional?.metadata?.type
                it.fileId = item.id
            }
        }
    }

    /**
     * Among the two factories, only createFromFolderContent assigns fileId.
     */
    fun isSingleFileItem(): Boolean {
        return fileId != null
    }
}
