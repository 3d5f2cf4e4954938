/*
 * Provides the row logic shared by the grid and list holders: the shortcut visibility, the share
 * badge and the per-collection popup menu. Each one depends on the item's flags and on
 * provider.isSupportSharing. Subclasses override setupView and call these helpers, and any menu
 * choice is sent back to the provider.
 */
package com.zalvono.dsvideo.main.collection

import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection

open class CollectionBaseViewHolder(private val provider: CollectionAdapter.CollectionProvider, itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun setupView(item: Collection) {}

    fun getShortcutVisibility(item: Collection): Int {
        // A share-list collection never shows the shortcut. Otherwise the shortcut is shown when
        // sharing is supported or the collection is not built in. For example, a built-in
        // collection with sharing unsupported gets GONE.
        return if (!item.isShareListCollection && (provider.isSupportSharing || !item.isBuildInCollection)) View.VISIBLE else View.GONE
    }

    fun setupShareStatus(shareStatus: ImageView, item: Collection) {
        if (item.isEnableSharing && provider.isSupportSharing) {
            // A status string that matches no branch leaves the badge's image and visibility as an
            // earlier bind set them.
            when (item.shareStatus) {
                "valid" -> {
                    shareStatus.setImageResource(R.drawable.icon_sharing)
                    shareStatus.visibility = View.VISIBLE
                }

                "invalid", "expired" -> {
                    shareStatus.setImageResource(R.drawable.icon_sharing_fail)
                    shareStatus.visibility = View.VISIBLE
                }

                "none" -> shareStatus.visibility = View.GONE
            }
        } else {
            shareStatus.visibility = View.GONE
        }
    }

    fun showPopupMenu(item: Collection, v: View) {
        val popupMenu = PopupMenu(itemView.context, v)
        val popupMenuItem = popupMenu.menu
        // Edit and Rename never appear together. Edit appears when sharing is supported, and
        // Rename appears only without sharing support and only for collections that are not built
        // in. A built-in collection without sharing support gets an empty menu, which matches its
        // hidden shortcut.
        if (provider.isSupportSharing) {
            popupMenuItem.add(Menu.NONE, ACTION_EDIT, Menu.NONE, R.string.edit)
        }
        if (!item.isBuildInCollection) {
            if (!provider.isSupportSharing) {
                popupMenuItem.add(Menu.NONE, ACTION_RENAME, Menu.NONE, R.string.rename)
            }
            popupMenuItem.add(Menu.NONE, ACTION_DELETE, Menu.NONE, R.string.delete)
        }
        if (provider.isSupportSharing && item.isEnableSharing) {
            popupMenuItem.add(Menu.NONE, ACTION_SHARE, Menu.NONE, R.string.share)
        }

        // The listener returns true for every item, including unmatched ids, so each selection
        // counts as handled.
        popupMenu.setOnMenuItemClickListener { item1 ->
            when (item1.itemId) {
                ACTION_RENAME -> provider.renameCollection(item)
                ACTION_DELETE -> provider.deleteCollection(item)
                ACTION_EDIT -> provider.editCollection(item)
                ACTION_SHARE -> provider.showShareLink(item)
            }
            true
        }
        popupMenu.show()
    }

    /**
     * These ids only need to be distinct within this popup menu, because they are only compared
     * against its items.
     */
    companion object {
        private const val ACTION_RENAME = 0
        private const val ACTION_DELETE = 1
        private const val ACTION_EDIT = 2
        private const val ACTION_SHARE = 3
    }
}
