/*
 * Fills a RecyclerView from the provider's folderList, which mixes section headers, folder entries
 * and video entries. getItemViewType sorts each item into one of three view types by its class and
 * its isFolder flag. onCreateViewHolder picks a grid or list layout from the global
 * Common.sNavigationMode. onBindViewHolder then fills a holder only when the holder class and the
 * item class match, and sends clicks back to the provider by position. The watch-ratio flag is set
 * once, at construction, from the server's folder API version, and is passed to every video row.
 */
package com.zalvono.dsvideo.main.folder

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.main.HeaderViewHolder
import com.zalvono.dsvideo.main.IVideoInfoProvider
import com.zalvono.dsvideo.main.VideoGridViewHolder
import com.zalvono.dsvideo.main.VideoListBaseViewHolder
import com.zalvono.dsvideo.main.VideoListItem
import com.zalvono.dsvideo.main.VideoListViewHolder
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.widget.CoverCollageView
import com.zalvono.dsvideo.widget.FastScrollAdapter

import java.io.IOException
import java.util.Locale

class FolderAdapter(private val context: Context, private val provider: FolderContentProvider)
    : FastScrollAdapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter reads folderList on every count, type and bind call, so the adapter must be
     * notified whenever this list changes.
     */
    interface FolderContentProvider : IVideoInfoProvider {
        val folderList: List<IFolderItem>
        fun onItemClicked(position: Int)
    }

    /**
     * A position past the end of the list becomes TYPE_VIDEO instead of throwing. A FolderContent
     * becomes TYPE_FOLDER or TYPE_VIDEO by isFolder, and any other IFolderItem, such as
     * FolderHeader, becomes TYPE_HEADER.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= provider.folderList.size) {
            return TYPE_VIDEO
        }
        val item = provider.folderList[position]
        return if (item is FolderContent) {
                if (item.isFolder) TYPE_FOLDER else TYPE_VIDEO
            } else {
                TYPE_HEADER
            }
    }

    /**
     * This is declared above the init block, so its false initializer runs first and the init
     * block can then overwrite it. It stays false if the version lookup throws IOException.
     */
    private var mHasWatchRatio = false

    init {
        try {
            // This is true only when the highest supported version is 2 or more. For example, a
            // version of 1 leaves it false.
            mHasWatchRatio = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Folder") >= 2
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The layout is chosen from Common.sNavigationMode at creation time, so a holder created
        // before a mode change keeps its old layout.
        when (viewType) {
            TYPE_FOLDER -> {
                return if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                    FolderContentGirdViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.folder_grid_item, parent, false))
                } else {
                    FolderContentListViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.folder_list_item, parent, false))
                }
            }
            TYPE_HEADER -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.session_title, parent, false)
                return HeaderViewHolder(v, Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID)
            }
            else -> {
                return if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                    VideoGridViewHolder(provider, LayoutInflater.from(parent.context).inflate(R.layout.thumbnail_grid_item, parent, false))
                } else {
                    VideoListViewHolder(provider, LayoutInflater.from(parent.context).inflate(R.layout.thumbnail_list_item, parent, false))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return provider.folderList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This guard skips binding, including the click listener, for any position outside
        // folderList.
        if (position < itemCount) {

            val item = provider.folderList[position]

            // A holder and item that match no branch bind no content, but the click listener below
            // is still set.
            if (holder is HeaderViewHolder && item is FolderHeader) {
                holder.title.text = context.getText(if (item.isFolder) R.string.folder else R.string.file)
            } else if (holder is VideoListBaseViewHolder && item is FolderContent) {
                // Video rows are converted through VideoListItem.createFromFolderContent, and they
                // show watch ratio only when the server API supports it.
                holder.setupView(VideoListItem.createFromFolderContent(item), mHasWatchRatio)
            } else if (holder is FolderContentBaseViewHolder && item is FolderContent) {
                holder.setupView(item)
            }

            // The listener captures the position as it was when bound, so the provider receives
            // the index this holder was last bound to.
            holder.itemView.setOnClickListener { provider.onItemClicked(position) }
        }
    }

    inner class FolderContentListViewHolder(itemView: View) : FolderContentBaseViewHolder(itemView, provider) {

        private val titleText = itemView.findViewById<TextView>(R.id.title)
        private val countText = itemView.findViewById<TextView>(R.id.count)
        private val poster = itemView.findViewById<SimpleDraweeView>(R.id.thumbnail)
        private val previewLayout = itemView.findViewById<FrameLayout>(R.id.preview_layout)
        private val coverCollage = itemView.findViewById<CoverCollageView>(R.id.cover_collage)

        override fun setupView(item: FolderContent) {
            // When type is null, the provider's videoType is used. Otherwise the string is
            // upper-cased with the English locale and matched by name, and valueOf throws if it
            // names no constant.
            val videoType = if (item.type != null) Common.VideoType.valueOf(item.type!!.uppercase(Locale.ENGLISH)) else provider.videoType
            titleText.text = item.title
            val imageSize = Common.getListImageSize(context, videoType)
            // The preview slot is sized for the item's video type and centered vertically, and the
            // size is applied only to whichever view is shown below.
            val previewLayoutParams = FrameLayout.LayoutParams(imageSize.width, imageSize.height).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            // A null preview list is treated as empty, so the default folder image is shown.
            val previewVideos = item.previewVideos ?: emptyList()
            if (previewVideos.isNotEmpty()) {
                previewLayout.layoutParams = previewLayoutParams
                previewLayout.visibility = View.VISIBLE
                poster.visibility = View.GONE
                // The collage is loaded with the provider's videoType, while the size above uses
                // the item's own type when it has one.
                coverCollage.loadPreviewImage(previewVideos, provider.videoType)
            } else {
                poster.layoutParams = previewLayoutParams
                previewLayout.visibility = View.GONE
                poster.visibility = View.VISIBLE
                Glide.with(context).load(R.drawable.default_folder).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(poster)
            }
            // The literal "{0}" in dir_files is replaced with fileCount. For example, a template
            // of "{0} files" with a count of 12 becomes "12 files".
            countText.text = context.getString(R.string.dir_files).replace("{0}", item.fileCount.toString())
        }
    }

    inner class FolderContentGirdViewHolder(itemView: View) : FolderContentBaseViewHolder(itemView, provider) {

        private val previewLayout = itemView.findViewById<FrameLayout>(R.id.preview_layout)
        private val coverCollage = itemView.findViewById<CoverCollageView>(R.id.cover_collage)
        private val titleText = itemView.findViewById<TextView>(R.id.title)
        private val poster = itemView.findViewById<SimpleDraweeView>(R.id.poster)
        private val posterOuter = itemView.findViewById<FrameLayout>(R.id.poster_outer)

        /**
         * The folder dimension ratio is set once per holder, so every grid folder poster has the
         * same shape whatever item is bound.
         */
        init {
            val params = posterOuter.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = Common.getGridImageDimensionRatio(Common.VideoType.FOLDER)
            posterOuter.layoutParams = params
        }

        /**
         * Unlike the list holder, this sets no layout params and shows no file count. Only the
         * visibility of the collage and the poster changes.
         */
        override fun setupView(item: FolderContent) {
            titleText.text = item.title
            val previewVideos = item.previewVideos ?: emptyList()
            if (previewVideos.isNotEmpty()) {
                previewLayout.visibility = View.VISIBLE
                poster.visibility = View.GONE
                coverCollage.loadPreviewImage(previewVideos, provider.videoType)
            } else {
                previewLayout.visibility = View.GONE
                poster.visibility = View.VISIBLE
                Glide.with(context)
                    .load(R.drawable.default_folder)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(poster)
            }
        }
    }

    companion object {
        /**
         * These are the view type keys that getItemViewType returns; TYPE_VIDEO is also the
         * fallback for unknown types.
         */
        const val TYPE_VIDEO = 0
        const val TYPE_FOLDER = 1
        const val TYPE_HEADER = 2
    }
}
