/*
 * Shows downloaded and in-progress videos in a RecyclerView, with one row per DownloadItem read
 * from the DownloadProvider on every count and bind. Binding fills a row from the item's status,
 * poster bytes, progress and sizes. A row tap goes through a PublishSubject and either opens a
 * completed video or warns that it cannot be played. Each row's shortcut opens a PopupMenu whose
 * pause, resume and delete actions write to the download table through the content resolver,
 * matching the task by its fileUrl, and apply the same change to matching subtitle rows. Resume
 * also refreshes the session id in the download manager, and delete removes files from disk and
 * the task from SynoDownloadContentProvider.
 */
package com.zalvono.dsvideo.download.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.DatabaseUtils
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.Common
import com.zalvono.dsvideo.ParentalControlCallback
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.download.DownloadContentProvider
import com.zalvono.dsvideo.download.item.DownloadItem
import com.zalvono.dsvideo.download.item.DownloadStatusItem
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.net.video.VSErrorCode
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider
import com.zalvono.sylibx.synofile.SynoFile
import io.reactivex.subjects.PublishSubject
import java.text.DecimalFormat
import java.util.Locale

/**
 * RecyclerView Adapter for the download page.
 *
 */
class DownloadAdapter(val context: Context, private val provider: DownloadProvider, private val mIsLogin: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Supplies the list the adapter reads; it is read again on each count and bind, and the
     * adapter calls no notify method itself, so refreshing rows is left to whoever changes the
     * list.
     */
    interface DownloadProvider {
        val downloadItemList: List<DownloadItem>
    }

    /**
     * Carries the adapter position of a tapped row; the single subscriber set up in init handles
     * each tap on the thread that called onNext.
     */
    private val onClickSubject = PublishSubject.create<Int>()

    init {
        onClickSubject.subscribe {
            // Positions are captured at bind time, so a tap may arrive after the list has shrunk;
            // out-of-range positions are dropped instead of throwing IndexOutOfBoundsException.
            if (it >= itemCount)
                return@subscribe

            val item = provider.downloadItemList[it]
            // Only a "completed" status, compared ignoring case, opens the info screen; any other
            // status, such as "paused", gets the cannot-play dialog.
            if (item.status.equals("completed", ignoreCase = true)) {
                val intent = Intent(context, DownloadVideoInfoActivity::class.java)
                intent.putExtra("download_file_url", item.fileUrl)
                intent.putExtra("type", item.videoType)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                AlertDialog.Builder(context)
                        .setMessage(R.string.cannot_play)
                        .setPositiveButton(R.string.ok, null).show()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val view: View

        // getItemViewType is not overridden, so every row uses this layout and a
        // DownloadViewHolder.
        view = LayoutInflater.from(context).inflate(R.layout.download_list_item, parent, false)
        return DownloadViewHolder(view)
    }

    override fun getItemCount(): Int {
        return provider.downloadItemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DownloadViewHolder) {
            // Skips binding for a position past the current list size.
            if (position >= itemCount) {
                return
            }

            val item = provider.downloadItemList[position]
            holder.applyViewForDownload(item)
            // The click reports the position this row was bound at; the subscriber in init checks
            // it against the current count.
            holder.itemView.setOnClickListener { onClickSubject.onNext(position) }
        }
    }

    /**
     * Looks up its child views once in init, so each bind only sets values on cached views.
     */
    inner class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView
        private val title: TextView
        private val year: TextView
        private val downloadStatus: TextView
        private val videoType: TextView
        private val shortcut: ImageView
        private val progressLayout: View
        private val progress: ProgressBar
        private val percent: TextView
        private val size: TextView

        init {
            thumbnail = itemView.findViewById(R.id.thumbnail)
            title = itemView.findViewById(R.id.title)
            year = itemView.findViewById(R.id.year)
            downloadStatus = itemView.findViewById(R.id.download_status)
            videoType = itemView.findViewById(R.id.video_type)
            shortcut = itemView.findViewById(R.id.shortcut)
            progressLayout = itemView.findViewById(R.id.download_progress)
            progress = itemView.findViewById(R.id.progress)
            percent = itemView.findViewById(R.id.percent)
            size = itemView.findViewById(R.id.size)
        }

        fun applyViewForDownload(item: DownloadItem) {


            // valueOf throws IllegalArgumentException when the upper-cased videoType names no
            // VideoType constant; Locale.ENGLISH keeps the mapping fixed, so "tvshow" becomes
            // "TVSHOW" even under a Turkish locale.
            val type = Common.VideoType.valueOf(item.videoType.toUpperCase(Locale.ENGLISH))

            title.text = item.fileName
            year.text = item.date
            // The status is read from the item when the shortcut is tapped, not at bind time; a
            // null downloadStatus makes the tap do nothing.
            shortcut.setOnClickListener { v ->
                val downloadStatus = item.downloadStatus
                if (downloadStatus != null) {
                    val popup = getPopupMenu(downloadStatus, v)
                    popup?.show()
                }
            }

            // clean up old poster image, make it black
            thumbnail.setImageDrawable(ColorDrawable(Color.BLACK))

            // poster
            val thumbArray = item.posterBlob
            if (null != thumbArray) {
                // decodeByteArray returns null for bytes it cannot decode, and setting a null
                // bitmap leaves the view empty instead of black.
                val bitmap = BitmapFactory.decodeByteArray(thumbArray,
                        0, thumbArray.size)
                thumbnail.setImageBitmap(bitmap)
            }
            // The progress bar and its labels are shown only while downloading.
            progressLayout.visibility = if (item.status.equals("downloading", ignoreCase = true)) View.VISIBLE else View.GONE
            // Downloading and completed rows hide the status text; waiting, paused and failed each
            // set their own text, and any other status shows whatever text the view last held.
            if (item.status.equals("downloading", ignoreCase = true) || item.status.equals("completed", ignoreCase = true)) {
                downloadStatus.visibility = View.GONE
            } else {
                if (item.status.equals("waiting", ignoreCase = true)) {
                    downloadStatus.setText(R.string.download_waiting)
                } else if (item.status.equals("paused", ignoreCase = true)) {
                    downloadStatus.setText(R.string.download_paused)
                } else if (item.status.equals("failed", ignoreCase = true)) {
                    var errorText = context.getString(R.string.download_error)
                    // errorDisplayId is passed to getString, so it must be a string resource id;
                    // e.g. the result reads "<download_error>: <error text>".
                    errorText += ": " + context.getString(item.errorDisplayId)
                    downloadStatus.text = errorText
                }
                downloadStatus.visibility = View.VISIBLE
            }
            if (item.status.equals("completed", ignoreCase = true)) {
                val typeText: Int
                // TVSHOW and TVSHOW_EPISODE share the TV show label; any other type, SUBTITLE
                // included, falls back to the movie label.
                when (type) {
                    Common.VideoType.MOVIE -> typeText = R.string.tab_movie
                    Common.VideoType.TVSHOW,
                    Common.VideoType.TVSHOW_EPISODE -> typeText = R.string.tab_tvshow
                    Common.VideoType.HOME_VIDEO -> typeText = R.string.tab_home_video
                    Common.VideoType.TV_RECORD -> typeText = R.string.tab_tv_recorder
                    else -> typeText = R.string.tab_movie
                }

                videoType.setText(typeText)
                videoType.visibility = View.VISIBLE
            } else {
                videoType.visibility = View.GONE
            }

            // The percent label is hidden only when the seven_inch_screen resource is true and the
            // device is in portrait; the bar itself stays visible.
            if (context.resources.getBoolean(R.bool.seven_inch_screen)
                    && context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                percent.visibility = View.GONE
            } else {
                percent.visibility = View.VISIBLE
            }
            // The bar truncates with toInt while DecimalFormat("#") rounds half-even, so a
            // progress of 42.6 gives a bar at 42 and a label of "43%".
            progress.progress = item.progress.toInt()
            val format = DecimalFormat("#")
            percent.text = format.format(item.progress) + "%"

            // Both sizes are byte counts held as strings; toLong throws NumberFormatException on
            // non-numeric text, and an empty value on either side blanks the label.
            if (item.downloadSize.isNotEmpty() && item.fileSize.isNotEmpty()) {
                val downloadSize = Utils.convertByteToDisplaySize(item.downloadSize.toLong())
                val fileSize = Utils.convertByteToDisplaySize(item.fileSize.toLong())
                val sizeStr = "$downloadSize/$fileSize"
                size.text = sizeStr
            } else {
                size.text = ""
            }
        }

        /**
         * Entries depend on the status: resume is offered for paused or failed tasks only when
         * logged in, delete for every known status, and an unknown status yields an empty menu. It
         * always returns a menu despite the nullable type.
         */
        private fun getPopupMenu(downloadStatus: DownloadStatusItem, v: View): PopupMenu? {
            var status = downloadStatus.status
            val popupMenu = PopupMenu(context, v)
            val menu = popupMenu.menu
            if (status.equals("waiting", ignoreCase = true) || status.equals("downloading", ignoreCase = true)) {
                menu.add(Menu.NONE, OPTION_PAUSE, Menu.NONE, R.string.pause)
                menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete)
            } else if (status.equals("paused", ignoreCase = true)) {
                if (mIsLogin) {
                    menu.add(Menu.NONE, OPTION_RESUME, Menu.NONE, R.string.resume)
                }
                menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete)
            } else if (status.equals("completed", ignoreCase = true)) {
                menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete)
            } else if (status.equals("failed", ignoreCase = true)) {
                if (mIsLogin) {
                    menu.add(Menu.NONE, OPTION_RESUME, Menu.NONE, R.string.resume)
                }
                menu.add(Menu.NONE, OPTION_REMOVE, Menu.NONE, R.string.delete)
            }
            // Maps the option ids to actions; returning true marks every click as handled.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    OPTION_PAUSE -> pauseDownloadTask(downloadStatus)
                    OPTION_RESUME -> resumeDownloadTask(downloadStatus)
                    OPTION_REMOVE -> showRemoveAlertDialog(downloadStatus)
                }
                true
            }
            return popupMenu
        }

        /**
         * Pause download
         * @param downloadStatus
         */
        private fun pauseDownloadTask(downloadStatus: DownloadStatusItem) {
            // Only waiting or downloading tasks are moved to paused; any other status is left
            // unchanged.
            val status = downloadStatus.status
            if (status.equals("waiting", ignoreCase = true) || status.equals("downloading", ignoreCase = true)) {
                setDownloadTaskState(downloadStatus, "paused")
            }
        }

        /**
         * Resume download
         * @param downloadStatus
         */
        private fun resumeDownloadTask(downloadStatus: DownloadStatusItem) {
            val status = downloadStatus.status

            if (status.equals("paused", ignoreCase = true)) {
                // The session id is refreshed in the download manager before the row goes back to
                // waiting.
                Utils.updateSidIntoDownloadManager(context)
                setDownloadTaskState(downloadStatus, "waiting")
            } else if (status.equals("failed", ignoreCase = true)) {
                // A failed task whose errorCode is 404 is handled by asking for the parental PIN
                // again instead of requeueing it directly.
                if (downloadStatus.errorCode == 404) {
                    handleResumeParentalPinError(downloadStatus.url, downloadStatus.parentalPINCode)
                } else {
                    Utils.updateSidIntoDownloadManager(context)
                    setDownloadTaskState(downloadStatus, "waiting")
                }
            }
        }

        /**
         * Set download task state.
         * @param downloadStatus
         * @param taskState
         */
        private fun setDownloadTaskState(downloadStatus: DownloadStatusItem, taskState: String) {
            // Updates the row whose fileUrl equals the task url, quoted by sqlEscapeString so
            // quotes in the url keep the clause valid, then applies the same status to the video's
            // subtitle rows.
            val values = ContentValues()
            values.put("status", taskState)
            context.contentResolver.update(DownloadContentProvider.FILES_DOWNLOAD_URI, values,
                    "fileUrl=" + DatabaseUtils.sqlEscapeString(downloadStatus.url), null)
            setSubtitlesTaskStatus(downloadStatus.videoId, downloadStatus.fileName, taskState)
        }

        /**
         * Find subtitles of the downloading video and set proper state.
         *
         * @param videoId target video ID
         * @param videoFileName video file name
         * @param state state to set
         */
        private fun setSubtitlesTaskStatus(videoId: String, videoFileName: String, state: String) {
            // A videoFileName without a '.' is used whole. For "movie.mkv" the base is "movie",
            // so a subtitle row named "movie.en.srt" matches the "movie%" pattern below.
            val subtitleName = videoFileName.substringBeforeLast('.')
            // videoId and the fileUrl pattern are bound arguments, while the name pattern and type
            // are escaped inline; '_' or '%' inside the file name still act as LIKE wildcards.
            val selection = "videoId = ? and fileUrl like ?" +
                    " and filename like " + DatabaseUtils.sqlEscapeString(subtitleName + "%") +
                    " and videoType = " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString())
            // The "%ip%" pattern limits matches to rows whose fileUrl contains the current server
            // address from ConnectionManager.
            val selectionArgs = arrayOf(videoId, "%" + ConnectionManager.getRealIp() + "%")
            val values = ContentValues()
            values.put("status", state)

            context.contentResolver.update(DownloadContentProvider.FILES_DOWNLOAD_URI,
                    values,
                    selection,
                    selectionArgs)
        }

        /**
         * Asks for the parental PIN again, then replaces the PIN in the stored
         * download url with the new one and puts the task back to waiting.
         * @param url
         * @param origPINCode
         */
        private fun handleResumeParentalPinError(url: String, origPINCode: String) {
            // Only OnPinCodeEntered changes anything; cancelling or skipping leaves the task
            // failed.
            val dialogErrorCallback = object : ParentalControlCallback {
                override fun OnPinCodeEntered() {
                    Utils.updateSidIntoDownloadManager(context)

                    val values = ContentValues()
                    values.put("status", "waiting")
                    values.put("parental_pin_code", Common.getParentalPinCode())
                    // The PIN appears in the url as pin="...", e.g. origPINCode 1234 gives
                    // pin="1234"; if that text is in the url it is swapped for the new PIN,
                    // otherwise the new pin field is appended after "&".
                    var origPINString = String.format("pin=\"%s\"", origPINCode)
                    val newPINString = String.format("pin=\"%s\"", Common.getParentalPinCode())
                    if (url.contains(origPINString)) {
                        values.put("fileUrl", url.replace(origPINString, newPINString))
                    } else {
                        values.put("fileUrl", url + "&" + newPINString)
                    }
                    // The row is matched on the old url while fileUrl is rewritten, so afterwards
                    // the task is stored under the new url.
                    context.contentResolver.update(DownloadContentProvider.FILES_DOWNLOAD_URI, values,
                            "fileUrl=" + DatabaseUtils.sqlEscapeString(url), null)
                }

                override fun OnCanceled() {}

                override fun OnSkipped() {}
            }

            Utils.showParentalControlDialog(
                    context,
                    VSErrorCode.getErrStr(1400),
                    context.getString(android.R.string.ok),
                    context.getString(android.R.string.cancel),
                    null,
                    dialogErrorCallback
            )
        }

        /**
         * Show a alter dialog for removing the selected item.
         *
         * @param downloadStatus
         */
        private fun showRemoveAlertDialog(downloadStatus: DownloadStatusItem) {
            // The task is removed only when Yes is pressed; the negative button just dismisses the
            // dialog.
            AlertDialog.Builder(context)
                    .setTitle(downloadStatus.fileName)
                    .setMessage(R.string.str_delete_selected_confirm)
                    .setPositiveButton(R.string.yes) { _, _ -> removeDownloadTask(downloadStatus) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }

        /**
         * Remove the download task.
         *
         * @param downloadStatus
         */
        private fun removeDownloadTask(downloadStatus: DownloadStatusItem) {
            //remove files from download folder
            SynoFile(downloadStatus.path).deleteRecursively()

            //remove download task in the download database. downloadStatus.url is the unique identity of table.
            context.contentResolver.delete(DownloadContentProvider.FILES_DOWNLOAD_URI, "fileUrl=" + DatabaseUtils.sqlEscapeString(downloadStatus.url), null)
            // Order of removal: files on disk, the download table row, its subtitle rows, then the
            // download manager entry, which is matched with a bound argument rather than an
            // escaped literal.
            removeSubtitles(downloadStatus.videoId, downloadStatus.fileName)

            // remove this task from the SynoDownloadManager
            context.contentResolver.delete(SynoDownloadContentProvider.DOWNLOAD_URI, "url = ?", arrayOf(downloadStatus.url))
        }

        /**
         * Find subtitles of the downloading video and delete.
         *
         * @param videoId target video ID
         * @param videoFileName video file name
         */
        private fun removeSubtitles(videoId: String, videoFileName: String) {
            // Same rule as the subtitle status update: a name without a '.' is used whole.
            // "movie.mkv" becomes "movie", which matches subtitle rows starting with "movie".
            val subtitleName = videoFileName.substringBeforeLast('.')
            // Uses the same selection as setSubtitlesTaskStatus, so the subtitle rows whose status
            // is changed there are the ones deleted here.
            val selection = "videoId = ? and fileUrl like ?" +
                    " and filename like " + DatabaseUtils.sqlEscapeString(subtitleName + "%") +
                    " and videoType = " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString())
            val selectionArgs = arrayOf(videoId, "%" + ConnectionManager.getRealIp() + "%")

            context.contentResolver.delete(DownloadContentProvider.FILES_DOWNLOAD_URI,
                    selection,
                    selectionArgs)
        }
    }

    companion object {
        /**
         * Distinct ids given to the menu entries in getPopupMenu and matched again in its click
         * listener.
         */
        private val OPTION_PAUSE = 0
        private val OPTION_REMOVE = 1
        private val OPTION_RESUME = 2
    }
}
