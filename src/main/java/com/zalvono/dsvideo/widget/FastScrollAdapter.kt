/*
 * Base RecyclerView adapter that forwards attach and detach events, and the FastScroller it is
 * given, to a FastScroller.Delegate, so subclasses get fast scrolling by calling setFastScroller.
 */
package com.zalvono.dsvideo.widget

import androidx.recyclerview.widget.RecyclerView
import eu.davidea.fastscroller.FastScroller

abstract class FastScrollAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {

    private val mFastScrollerDelegate = FastScroller.Delegate()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mFastScrollerDelegate.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The superclass runs first, then the delegate lets go of the recycler view.
        mFastScrollerDelegate.onDetachedFromRecyclerView(recyclerView)
    }

    open fun setFastScroller(fastScroller: FastScroller) {
        mFastScrollerDelegate.setFastScroller(fastScroller)
    }
}
