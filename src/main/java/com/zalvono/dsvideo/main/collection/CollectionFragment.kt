/*
 * Shows a grid of video collections, either smart or regular depending on the fragment argument,
 * and lets the user add, rename, delete and share them. refresh clears the list and asks
 * CollectionListLoader for data. setData keeps only the Collection entries whose smart flag
 * matches this fragment's mode, and the adapter reads them back through the CollectionProvider
 * getters. Scrolling to the last item calls loadMoreIfNeeded, which reports success by local
 * broadcast rather than by calling setData. Add, rename and delete go through ConnectionManager
 * and then patch mCollectionList in place before notifying the adapter.
 */
package com.zalvono.dsvideo.main.collection

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.Common.NavigationMode
import com.zalvono.dsvideo.ErrorCode
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.ShowShareLinksFragment
import com.zalvono.dsvideo.loader.CollectionListLoader
import com.zalvono.dsvideo.loader.OnCollectionListLoadListener
import com.zalvono.dsvideo.main.ContentListFragment
import com.zalvono.dsvideo.main.collection.CollectionAdapter.CollectionProvider
import com.zalvono.dsvideo.main.folder.SpacesItemDecoration
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.net.ConnectionManager.CollectionEditListener
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collections
import com.zalvono.dsvideo.vos.video.GroupVo.Group
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException

class CollectionFragment : ContentListFragment(), CollectionProvider {

    /**
     * True only when the server supports sharing and the stored "can_sharing" preference is also
     * on; the adapter reads it through isSupportSharing.
     */
    private var mIsSupportSharing: Boolean = false
    private var mIsSmartCollection: Boolean = false
    private lateinit var mLoader: CollectionListLoader
    lateinit var mAdapter: CollectionAdapter
    /**
     * Null means no data yet or a refresh in progress; collectionList turns null into an empty
     * list for the adapter.
     */
    var mCollectionList: ArrayList<Collection>? = null

    /**
     * Assigned only in newInstance, so a fragment built any other way ignores item clicks.
     */
    private var mListener: OnCollectionClickedListener? = null

    interface OnCollectionClickedListener {
        fun onCollectionClicked(collection: Collection, isSmart: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        val canSharing = sp.getBoolean("can_sharing", false)
        val supported = ConnectionManager.isSupportSharing()
        mLoader = CollectionListLoader()

        mIsSupportSharing = supported && canSharing
        // Missing arguments fall back to showing regular collections.
        mIsSmartCollection = if (arguments != null) arguments!!.getBoolean(KEY_IS_SMART) else false
    }

    override fun setAdapter() {
        mAdapter = CollectionAdapter(this)
        mRecyclerView.adapter = mAdapter
        if (context != null) {
            // The span count comes from getGridSpan, and no layout manager is set while the
            // fragment has no context.
            mRecyclerView.layoutManager = GridLayoutManager(context, getGridSpan(context!!))
        }

        // Spacing decoration is added only in thumbnail grid mode, and only once per setAdapter
        // call.
        if (Common.sNavigationMode === NavigationMode.THUMBNAIL_GRID) {
            val spacing = resources.getDimension(R.dimen.thumbnail_grid_spacing).toInt()
            mRecyclerView.addItemDecoration(SpacesItemDecoration(spacing))
        }
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The safe cast returns early if no grid layout manager has been set yet.
                    val manager = mRecyclerView.layoutManager as GridLayoutManager? ?: return
                    val lastVisibleItem = manager.findLastVisibleItemPosition()
                    // With 20 items, this fires when the scroll stops with position 19 visible.
                    if (lastVisibleItem == mAdapter.itemCount - 1) {
                        loadMoreIfNeeded()
                    }
                }
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.collection_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(R.id.menu_add_collection)
        // In smart mode the add action is hidden, so every locally created collection is a regular
        // one.
        item?.isVisible = !mIsSmartCollection
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_collection) {
            // This choice checks server support alone, not the stored preference that also feeds
            // mIsSupportSharing.
            if (ConnectionManager.isSupportSharing()) {
                showShareFragment()
            } else {
                showCreateDialog()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showShareFragment() {
        val fragment = ShareCollectionFragment.newCreateShareInstance()
        fragment.show(childFragmentManager, null)
    }

    private fun showCreateDialog() {
        Common.getInputDialog(activity, R.string.name) { editText ->
            val name = editText.text.toString()
            if (!checkInputValid(name)) {
                return@getInputDialog
            }
            ConnectionManager.createCollection(name, object : ConnectionManager.CollectionCreateListener {

                override fun onCollectionCreate(id: String) {
                    val collection = Collection(id, name)
                    // The new item is appended locally without a reload; if the list is still
                    // null, nothing is added but the toast still shows.
                    mCollectionList?.add(collection)
                    mAdapter.notifyDataSetChanged()
                    Toast.makeText(activity, getString(R.string.collection_created), Toast.LENGTH_SHORT).show()
                }

                override fun onGetError(code: Int) {
                    when (code) {
                        // Code 105 shows the message and opens the login page when the dialog is
                        // dismissed, code 10 shows the error and logs out, and other codes go to
                        // CollectionError.
                        105 -> {
                            val msg = ErrorCode.getErrStrWithCode(code)
                            showError(msg) { _, _ ->
                                Utils.showLoginPage(context)
                            }
                        }
                        10 -> Utils.displayErrorThenLogout(activity, code)
                        else -> CollectionError.displayError(activity, code)
                    }
                }

                override fun onCertFingerprintError(e: CertificateFingerprintException) {
                    showError(ErrorCode.getErrStrWithCode(ErrorCode.ERROR_SSL))
                }
            })
        }.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val context = this.context
        // The grid span is rebuilt for the new configuration only in thumbnail grid mode.
        if (context != null && Common.sNavigationMode === NavigationMode.THUMBNAIL_GRID) {
            mRecyclerView.layoutManager = GridLayoutManager(context, getGridSpan(context))
        }
    }

    override fun refresh(force: Boolean) {
        // Clearing first empties the adapter and stops the refresh spinner until the loader
        // answers.
        setData(null)
        mLoader.refresh(force, object : OnCollectionListLoadListener {
            override fun onCollectionListLoaded(struct: Collections) {
                setData(struct.collections)
            }

            override fun onGetError(code: Int) {
                val msg = ErrorCode.getErrStrWithCode(code)
                showError(msg) { _, _ ->
                    if (code == 105) {
                        Utils.showLoginPage(context)
                    }
                }
            }
        })
    }

    fun loadMoreIfNeeded() {
        // Both guards stop repeated idle-scroll events from starting duplicate or useless page
        // requests.
        if (!mLoader.needLoadMore()) {
            return
        }
        if (mLoader.isLoading()) {
            return
        }
        Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show()
        mLoader.loadMore(object : OnCollectionListLoadListener {

            override fun onCollectionListLoaded(struct: Collections) {
                // The loaded page is not applied here; whoever receives this broadcast action is
                // expected to reload the list.
                val intent = Intent("com.zalvono.dsvideo.main.collection.UPDATE")
                mBroadcastManager.sendBroadcast(intent)
            }

            override fun onGetError(code: Int) {
                val msg = ErrorCode.getErrStrWithCode(code)
                showError(msg) { _, _ ->
                    if (code == 105) {
                        Utils.showLoginPage(context)
                    }
                }
            }
        })
    }

    fun setData(collectionList: List<Group>?) {
        // Resetting first means a null argument leaves the list null, which shows the empty view.
        mCollectionList = null
        setRecyclerViewPadding()
        if (collectionList != null) {
            mCollectionList = ArrayList()
            for (collection in collectionList) {
                // Group entries that are not Collection instances are dropped.
                if (collection is Collection) {
                    mCollectionList!!.add(collection)
                }
            }
            // For example, with [A regular, B smart, C regular] in a smart fragment, only [B] is
            // kept.
            mCollectionList = filterCollection(mCollectionList!!)
        }
        mAdapter.notifyDataSetChanged()
        setupEmptyView(mCollectionList)
        mSwipeRefresh.isRefreshing = false
    }

    private fun filterCollection(originList: List<Collection>): ArrayList<Collection> {
        val newList = ArrayList<Collection>()
        for (collection in originList) {
            if (collection.isSmartCollection == mIsSmartCollection) {
                newList.add(collection)
            }
        }
        return newList
    }

    /**
     * Returns the live list rather than a copy, so the local add, rename and delete changes show
     * on the next adapter bind.
     */
    override val collectionList: List<Collection> get() {
        return if (mCollectionList != null) {
            mCollectionList!!
        } else {
            emptyList()
        }
    }

    override fun onItemClicked(collection: Collection) {
        mListener?.onCollectionClicked(collection, mIsSmartCollection)
    }

    override val isSupportSharing: Boolean get() {
        return mIsSupportSharing
    }

    override fun renameCollection(collection: Collection) {
        // The input is prefilled with the current display title.
        Common.getInputDialog(basicActivity, R.string.playlist_edit, collection.displayTitle) {editText ->
            val name = editText.text.toString()
            if (!checkInputValid(name)) {
                return@getInputDialog
            }
            ConnectionManager.editCollection(collection.id, name, object : CollectionEditListener {
                override fun onGetError(code: Int) {
                    when (code) {
                        105 -> {
                            val msg = ErrorCode.getErrStrWithCode(code)
                            showError(msg) { _, _ ->
                                Utils.showLoginPage(context)
                            }
                        }
                        10 -> Utils.displayErrorThenLogout(basicActivity, code)
                        else -> CollectionError.displayError(basicActivity, code)
                    }
                }

                override fun onCollectionEdit() {
                    // Mutating the shared object is enough here, because the list holds the same
                    // instance.
                    collection.title = name
                    mAdapter.notifyDataSetChanged()
                    Toast.makeText(basicActivity, basicActivity.getString(R.string.collection_name_changed), Toast.LENGTH_SHORT).show()
                }

                override fun onCertFingerprintError(e: CertificateFingerprintException) {
                    showError(ErrorCode.getErrStrWithCode(ErrorCode.ERROR_SSL))
                }
            })
        }.show()
    }

    private fun checkInputValid(text: String): Boolean {
        val context = this.context ?: return false
        // Names made only of control characters or spaces count as empty
        if (TextUtils.isEmpty(text.trim { it <= ' ' })) {
            Toast.makeText(activity, context.getString(R.string.error_playlist_name_empty), Toast.LENGTH_SHORT).show()
            return false
        }
        // Length counts UTF-16 chars, so 255 passes and 256 is rejected.
        if (text.length > 255) {
            Toast.makeText(activity, context.getString(R.string.error_playlist_name_too_long), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun deleteCollection(collection: Collection) {
        // The placeholder token in the confirm string is replaced by the collection's display
        // title.
        val msg = (basicActivity.getString(R.string.collection_delete_confirm)).replace(COLLECTION_REPLACEMENT, collection.displayTitle)
        AlertDialog.Builder(basicActivity).setMessage(msg).setPositiveButton(basicActivity.getString(R.string.yes)) { _, _ ->
            ConnectionManager.deleteCollection(collection.id)
            mCollectionList?.remove(collection)
            mAdapter.notifyDataSetChanged()
        }.setNegativeButton(basicActivity.getString(R.string.no), null).show()
    }

    override fun editCollection(collection: Collection) {
        // Editing reuses the share dialog, started in edit mode with this collection.
        val fragment = ShareCollectionFragment.newEditShareInstance(collection)
        fragment.show(childFragmentManager, null)
    }

    override fun showShareLink(collection: Collection) {
        // The dialog gets the title and share URL of this collection.
        val fragment = ShowShareLinksFragment.newInstance(collection.displayTitle, collection.shareUrl)
        fragment.show(childFragmentManager, null)
    }

    companion object {
        private const val KEY_IS_SMART = "is_smart"
        /**
         * Token expected inside the delete confirmation string resource.
         */
        const val COLLECTION_REPLACEMENT = "[Collection_Name]"

        @JvmStatic
        fun newInstance(callBacks: OnCollectionClickedListener,
                        isSmart: Boolean): CollectionFragment {
            val fragment = CollectionFragment()
            val args = Bundle()
            args.putBoolean(KEY_IS_SMART, isSmart)
            fragment.arguments = args

            fragment.mListener = callBacks
            return fragment
        }
    }
}
