/*
 * A serializable scroll record of position, offset, orientation and grid mode, where the position
 * starts as RecyclerView.NO_POSITION.
 */
package com.zalvono.dsvideo.main.folder

import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable

data class PositionRecordItem(
    var itemPosition: Int = RecyclerView.NO_POSITION,
    var offset: Int = 0,
    var orientation: Int = 0,
    var isGridView: Boolean = true
) : Serializable
