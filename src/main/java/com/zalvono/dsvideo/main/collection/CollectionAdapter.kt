/*
 * Shows the collections supplied by a CollectionProvider as grid cells or list rows, with one
 * layout choice applied to every holder. The provider is read on each count and bind, and it is
 * also passed to each holder so that share icons and menus can check its flags. A tap on a row is
 * sent to the provider. A tap on the shortcut icon opens the popup menu from
 * CollectionBaseViewHolder, and the chosen action is sent to the provider.
 */
package com.zalvono.dsvideo.main.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection
import com.zalvono.dsvideo.widget.CoverCollageView

class CollectionAdapter(private val provider: CollectionProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CollectionProvider {
        val collectionList: List<Collection>
        val isSupportSharing: Boolean
        fun onItemClicked(collection: Collection)
        fun renameCollection(collection: Collection)
        fun deleteCollection(collection: Collection)
        fun showShareLink(collection: Collection)
        fun editCollection(collection: Collection)
    }

    /**
     * viewType is ignored. The layout comes from the global navigation mode at the moment a holder
     * is created, so holders created earlier keep the layout they were inflated with.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            CollectionGridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_grid_item, parent, false))
        } else {
            CollectionListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_list_item, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return provider.collectionList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // If the provider's list has shrunk below the position being bound, the method returns
        // without binding or setting a click listener.
        if (position >= itemCount) {
            return
        }
        val item = provider.collectionList[position]
        // Both holder types here extend CollectionBaseViewHolder. Any other holder would skip
        // setupView and only get the click listener.
        if (holder is CollectionBaseViewHolder) {
            holder.setupView(item)
        }
        // The listener is set again on every bind so that a recycled view reports the item it now
        // shows, not the item from an earlier bind.
        holder.itemView.setOnClickListener { provider.onItemClicked(item) }
    }

    inner class CollectionListViewHolder(itemView: View) : CollectionBaseViewHolder(provider, itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.title)
        private val shortcut: ImageView = itemView.findViewById(R.id.shortcut)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val shareStatus: ImageView = itemView.findViewById(R.id.share_status)

        override fun setupView(item: Collection) {
            shortcut.visibility = getShortcutVisibility(item)
            setupShareStatus(shareStatus, item)
            titleText.text = item.displayTitle
            icon.setImageResource(item.iconRes)
            // The listener is rebound on each bind for the same recycling reason, so the menu acts
            // on the current item.
            shortcut.setOnClickListener { view -> showPopupMenu(item, view) }
        }
    }

    open inner class CollectionGridViewHolder(itemView: View) : CollectionBaseViewHolder(provider, itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.title)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val poster: ImageView = itemView.findViewById(R.id.poster)
        private val shortcut: ImageView = itemView.findViewById(R.id.shortcut)
        private val shareStatus: ImageView = itemView.findViewById(R.id.share_status)
        private val posterOuter: View = itemView.findViewById(R.id.poster_outer)
        private val previewLayout: ViewGroup = itemView.findViewById(R.id.preview_layout)
        private val coverCollage: CoverCollageView = itemView.findViewById(R.id.cover_collage)

        /**
         * Runs once per holder. It gives the poster container the collection grid aspect ratio
         * from Common before any item is bound.
         */
        init {
            val layoutParams = posterOuter.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = Common.getGridImageDimensionRatio(Common.VideoType.COLLECTION)
            posterOuter.layoutParams = layoutParams
        }

        override fun setupView(item: Collection) {
            val previewVideos = item.previewVideos
            // A null or empty preview list shows the default playlist image in place of the
            // collage. Otherwise the collage loads the previews and the single poster is hidden.
            if (previewVideos == null || previewVideos.isEmpty()) {
                previewLayout.visibility = View.GONE
                poster.visibility = View.VISIBLE
                // getDimension returns pixels as a float. toInt truncates it, so 120.7 becomes
                // 120, and that value is used for both width and height.
                val width = itemView.context.resources.getDimension(R.dimen.thumbnail_grid_mix_min_width).toInt()
                poster.setImageBitmap(Utils.decodeSampledBitmapFromResource(itemView.context.resources, R.drawable.default_playlist, width, width))
            } else {
                previewLayout.visibility = View.VISIBLE
                poster.visibility = View.GONE
                coverCollage.loadPreviewImage(previewVideos)
            }

            shortcut.visibility = getShortcutVisibility(item)
            setupShareStatus(shareStatus, item)
            titleText.text = item.displayTitle
            // A resource id of 0 means there is no icon. The icon is hidden so that a recycled
            // cell does not keep the previous item's icon.
            if (item.thumbnailIconRes != 0) {
                icon.visibility = View.VISIBLE
                icon.setImageResource(item.thumbnailIconRes)
            } else {
                icon.visibility = View.GONE
            }

            shortcut.setOnClickListener { view -> showPopupMenu(item, view) }
        }
    }
}
