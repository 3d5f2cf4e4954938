/*
 * Shared base for video cells: subclasses bind items in setupView and use the protected helpers
 * for the text lines and for the quick-action popup. The popup's items depend on the provider's
 * type and collection, the server API version and the item's watch ratio. Play opens the info
 * screen, delete removes the item from the collection and broadcasts a refresh, and the watched
 * actions report back through OnSetWatchRatioListener.
 */
package com.zalvono.dsvideo.main

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.PopupMenu

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.VideoInfoActivity
import com.zalvono.dsvideo.VideoItems
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.vos.BaseVo
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException

import java.io.IOException
import java.util.Locale

/**
 * Base ViewHolder for video list items
 *
 */
open class VideoListBaseViewHolder(provider: IVideoInfoProvider, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    private val provider: IVideoInfoProvider

    /**
     * Called only after the server accepts a watched change, with the value that was sent.
     */
    interface OnSetWatchRatioListener {
        fun onSetWatchRatio(isWatched: Boolean)
    }

    init {
        this.provider = provider
    }

    /**
     * Does nothing here; hasWatchRatio defaults to true, which is what the adapter's one-argument
     * call relies on.
     */
    open fun setupView(item: VideoListItem, hasWatchRatio: Boolean = true) {
    }

    protected fun getTitleText(videoType: Common.VideoType, video: VideoListItem): String {
        return if (video.title != null) video.title!! else ""
    }

    protected fun getYearText(videoType: Common.VideoType, video: VideoListItem): String {
        // For an episode, {0} in the episode_title template is replaced by the number, e.g.
        // template E{0} with episode 3 gives E3; other types show the date or an empty string.
        if (videoType == Common.VideoType.TVSHOW_EPISODE) {
            val template = itemView.context.getString(R.string.episode_title)
            return template.replace("{0}", "" + video.episode)
        } else {
            return if (video.date != null) video.date!! else ""
        }

    }

    /**
     * Builds the menu but does not show it, so the caller must call show.
     */
    protected fun getQuickAction(
        video: VideoListItem,
        anchor: View?,
        l: OnSetWatchRatioListener?
    ): PopupMenu? {
        val quickAction = PopupMenu(itemView.context, anchor)
        quickAction.menu.add(0, ACTION_PLAY, 0, R.string.play)
        // Delete is offered only inside a non-smart collection, since it removes the video from
        // provider.collectionId.
        if (provider.videoType == Common.VideoType.COLLECTION && !provider.isSmartCollection) {
            quickAction.menu.add(0, ACTION_DELETE, 0, R.string.delete)
        }

        // Falls back to version 1 when the API version can't be read
        var apiVersion = 1
        try {
            apiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie")
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val watchRatio = video.watchRatio
        // Watched actions need API version 2 or later, a known ratio and an item that isn't a
        // single file; only an IOException keeps the version at 1, and other exceptions propagate.
        if (watchRatio != null && apiVersion >= 2 && !video.isSingleFileItem()) {
            // E.g. ratio 0 offers only set watched, 1 only set unwatched, 0.5 both, and a value
            // outside 0 to 1 neither.
            if (watchRatio >= 0F && watchRatio < 1F) {
                quickAction.menu.add(0, ACTION_SET_WATCHED, 0, R.string.set_watched)
            }
            if (watchRatio > 0F && watchRatio <= 1F) {
                quickAction.menu.add(0, ACTION_SET_UNWATCHED, 0, R.string.set_unwatched)
            }
        }

        var type = provider.videoType
        if (video.type != null) {
            type = Common.VideoType.valueOf(video.type!!.uppercase(Locale.ENGLISH))
        }

        val finalType = type
        quickAction.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                ACTION_PLAY -> playVideo(finalType, video.id, video.fileId)
                ACTION_DELETE -> deleteVideo(finalType, video.id)
                ACTION_SET_WATCHED -> setWatched(finalType, true, video, l)
                ACTION_SET_UNWATCHED -> setWatched(finalType, false, video, l)
            }
            false
        }
        return quickAction
    }

    /**
     * Uses only the first returned video, so an empty result makes videos[0] throw; fetch errors
     * are ignored and nothing opens.
     */
    private fun playVideo(type: Common.VideoType, videoId: String, fileId: String?) {
        ConnectionManager.getVideoInfo(
            type, videoId,
            object : ConnectionManager.VideoListListener {
                override fun onGetVideoList(result: VideoItems) {
                    val video = result.videos[0]
                    val intent = Intent(itemView.context, VideoInfoActivity::class.java)
                    intent.putExtra("files", video.additional?.files as Array<out Parcelable>?)
                    // file_id is added only when non-empty, so the activity finds no key rather
                    // than an empty one.
                    if (!fileId.isNullOrEmpty()) {
                        intent.putExtra("file_id", fileId)
                    }

                    intent.putExtra("video_title", video.title)
                    intent.putExtra("date", video.date)
                    intent.putExtra("id", video.id)
                    intent.putExtra("type", type.toString())
                    if (video.additional != null) {
                        intent.putExtra("key_post_mtime", video.additional!!.posterMtime)
                    }

                    this@VideoListBaseViewHolder.itemView.context.startActivity(intent)
                }

                override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                }

                override fun onGetError(error: Int) {
                }
            }
        )
    }

    private fun deleteVideo(type: Common.VideoType, id: String) {
        // Without a collection id there is nothing to remove from, so the request is dropped.
        if (provider.collectionId.isEmpty()) {
            return
        }

        ConnectionManager.removeFromCollection(
            provider.collectionId, type.toString(), id,
            object : ConnectionManager.CollectionRemoveVideoListener {
                override fun onVideoRemove() {
                    // Broadcast for REFRESH_VIDEO_LIST
                    val intent = Intent("com.zalvono.dsvideo.REFRESH_VIDEO_LIST")
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process.
                    LocalBroadcastManager.getInstance(itemView.context)
                        .sendBroadcast(intent)
                }

                override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                }

                override fun onGetError(error: Int) {
                }
            }
        )
    }

    private fun setWatched(
        type: Common.VideoType,
        watched: Boolean,
        video: VideoListItem,
        l: OnSetWatchRatioListener?
    ) {
        val progressDialog = ProgressDialog(itemView.context)
        // Back cancels the dialog and the request, but a touch outside it does not.
        progressDialog.setCancelable(true)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage(progressDialog.context.getString(R.string.loading))
        // The request starts before the cancel listener is attached, because that listener needs
        // the returned task to abort it.
        var task = ConnectionManager.setVideoIsWatched(
            type, video.id, watched,
            object : ConnectionManager.onSetVideoIsWatchedListener {
                override fun onSetVideoWatchRatio(result: BaseVo) {
                    l?.onSetWatchRatio(watched)
                    // The isShowing check skips a dialog that the user has already cancelled.
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }

                override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }

                override fun onGetError(error: Int) {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }
            }
        )

        progressDialog.setOnCancelListener(
            object : DialogInterface.OnCancelListener {
                override fun onCancel(dialogInterface: DialogInterface) {
                    task.abort()
                }
            }
        )

        progressDialog.show()
    }

    /**
     * Menu item ids, shared by the code that adds items and the click dispatch.
     */
    companion object {
        const val ACTION_PLAY: Int = 1
        const val ACTION_DELETE: Int = 2
        const val ACTION_SET_WATCHED: Int = 3
        const val ACTION_SET_UNWATCHED: Int = 4
    }
}
