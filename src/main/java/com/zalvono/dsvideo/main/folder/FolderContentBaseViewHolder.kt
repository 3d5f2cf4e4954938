/*
 * This base holder for folder rows does nothing in setupView, so a subclass must override it to
 * bind a FolderContent.
 */
package com.zalvono.dsvideo.main.folder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.main.IVideoInfoProvider

open class FolderContentBaseViewHolder(itemView: View, private val provider: IVideoInfoProvider)
    : RecyclerView.ViewHolder(itemView){

    open fun setupView(item: FolderContent) = Unit
}
