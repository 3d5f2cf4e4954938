/*
 * Callback that receives the clicked RecyclerView view holder together with its item.
 */
package com.zalvono.dsvideo;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(RecyclerView.ViewHolder viewHolder, Object item);
}
