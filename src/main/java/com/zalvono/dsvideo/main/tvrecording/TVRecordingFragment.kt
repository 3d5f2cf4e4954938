/*
 * Lists TV recording groups for one API type, loading pages through TVRecordingListLoader and
 * serving them to TVRecordingAdapter through GroupProvider. newInstance puts the API type into the
 * arguments, and onCreate reads it before building the loader. refresh first clears the list and
 * then replaces it with the loaded result. Scrolling to the last item and stopping calls loadMore,
 * which appends the next page to the current list. Clicks go to the listener given to newInstance.
 */
package com.zalvono.dsvideo.main.tvrecording

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.ErrorCode
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.loader.OnGroupListLoadListener
import com.zalvono.dsvideo.loader.TVRecordingListLoader
import com.zalvono.dsvideo.main.ContentListFragment
import com.zalvono.dsvideo.main.folder.SpacesItemDecoration
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.video.GroupVo

class TVRecordingFragment : ContentListFragment(), TVRecordingAdapter.GroupProvider {
    private lateinit var mLoader: TVRecordingListLoader
    private lateinit var mAdapter: TVRecordingAdapter
    private var mListener: OnGroupClickedListener? = null
    private var mGroupList: ArrayList<GroupVo.Group>? = null
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private var apiType = 0

    interface OnGroupClickedListener {
        fun onGroupClicked(collection: GroupVo.Group?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiType = if (arguments != null) {
            requireArguments().getInt(API_TYPE)
        } else {
            0
        }
        // The loader is built here, so refresh and loadMoreIfNeeded must not run before onCreate,
        // or the lateinit access throws.
        mLoader = TVRecordingListLoader(apiType)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.basic_group_list, menu)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val context = context
        // Only grid mode rebuilds the layout manager with a new span, and list mode keeps its
        // current one.
        if (context != null && Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            mRecyclerView.layoutManager = GridLayoutManager(context, getGridSpan(context))
        }
    }

    override fun setAdapter() {
        mAdapter = TVRecordingAdapter(this)
        mRecyclerView.adapter = mAdapter
        val context = context
        if (context != null) {
            // A GridLayoutManager is set in both navigation modes, which the scroll listener's
            // cast depends on.
            mRecyclerView.layoutManager = GridLayoutManager(context, getGridSpan(context))
        }
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            val gridSpacing = resources.getDimension(R.dimen.thumbnail_grid_spacing).toInt()
            // Spacing decoration is added only in thumbnail grid mode.
            mRecyclerView.addItemDecoration(SpacesItemDecoration(gridSpacing))
        }
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lm = mRecyclerView.layoutManager as GridLayoutManager?
                            ?: return
                    val lastPosition = lm.findLastVisibleItemPosition()
                    // With 20 items, a last visible position of 19 matches 20 - 1 and loads more.
                    // With an empty list, NO_POSITION (-1) equals 0 - 1, so it triggers as well.
                    if (lastPosition == mAdapter.itemCount - 1) {
                        loadMoreIfNeeded()
                    }
                }
            }
        })
    }

    private fun loadMoreIfNeeded() {
        // Returns without a toast or a request when no more pages are needed or a load is already
        // running.
        if (!mLoader.needLoadMore()) return
        if (mLoader.isLoading()) return
        Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show()
        mLoader.loadMore(object : OnGroupListLoadListener {
            override fun onGroupListLoaded(groups: GroupVo.Groups) {
                // Pages are appended, and one that arrives while mGroupList is null is dropped
                // inside addData.
                addData(groups.groups)
            }

            override fun onGetError(error: Int) {
                showError(ErrorCode.getErrStrWithCode(error)) { dialogInterface: DialogInterface?, i: Int ->
                    if (error == 105) {
                        Utils.showLoginPage(context)
                    }
                }
            }
        })
    }

    override fun refresh(force: Boolean) {
        // Clears the adapter and shows the empty view while the loader fetches.
        setData(null)
        mLoader.refresh(force, object : OnGroupListLoadListener {
            override fun onGroupListLoaded(groups: GroupVo.Groups) {
                setData(groups.groups)
            }

            override fun onGetError(error: Int) {
                showError(ErrorCode.getErrStrWithCode(error)) { dialogInterface: DialogInterface?, i: Int ->
                    if (error == 105) {
                        Utils.showLoginPage(context)
                    }
                }
            }
        })
    }

    fun setData(groupList: List<GroupVo.Group>?) {
        mGroupList = null
        setRecyclerViewPadding()
        if (groupList != null) {
            // Copies into a fresh ArrayList so that later addData appends never change the
            // caller's list.
            mGroupList = ArrayList()
            mGroupList!!.addAll(groupList)
        }
        mAdapter.notifyDataSetChanged()
        setupEmptyView(mGroupList)
        // Stops the swipe spinner both when clearing and when results arrive.
        mSwipeRefresh.isRefreshing = false
    }

    fun addData(groupList: List<GroupVo.Group>?) {
        if (groupList != null) {
            // Nothing is appended when no list is set, such as after a refresh has cleared it.
            mGroupList?.addAll(groupList)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun getGroupList(): List<GroupVo.Group> {
        // Falls back to an empty list so that the adapter counts zero rows while no data is
        // loaded.
        return mGroupList ?: emptyList()
    }

    override fun onItemClicked(item: GroupVo.Group) {
        if (mListener != null) {
            mListener!!.onGroupClicked(item)
        }
    }

    companion object {
        private const val API_TYPE = "api_type"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param callBacks The listener for callback.
         * @param apiType   The API type used to load groups.
         * @return A new instance of fragment TVRecording.
         */
        @JvmStatic
        fun newInstance(callBacks: OnGroupClickedListener?, apiType: Int): TVRecordingFragment {
            val fragment = TVRecordingFragment()
            val bundle = Bundle()
            bundle.putInt(API_TYPE, apiType)
            fragment.arguments = bundle
            // The listener is kept only in this field, not in the arguments bundle.
            fragment.mListener = callBacks
            return fragment
        }
    }
}
