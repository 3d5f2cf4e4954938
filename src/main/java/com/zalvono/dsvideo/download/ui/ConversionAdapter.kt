/*
 * Shows conversion tasks in a RecyclerView, reading rows from a ConversionProvider on every count
 * and bind. Binding fills a row from a ConversionItem: status text and colour, progress, title and
 * poster, plus a popup whose options depend on the item's taskStatus. Choosing stop, restart or
 * delete sends the task id to ConnectionManager and shows a loading dialog, which the listener
 * callback dismisses when a reply comes back. After a delete reply or error, the matching local
 * rows are removed through the content resolver.
 */
package com.zalvono.dsvideo.download.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.dsvideo.R
import com.zalvono.dsvideo.download.DownloadContentProvider
import com.zalvono.dsvideo.download.item.ConversionItem
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.setting.AmeManager
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException
import java.text.DecimalFormat

/**
 * isLogin is fixed at construction and only decides whether a stopped task offers the restart
 * option.
 */
class ConversionAdapter(
    private val context: Context,
    private val provider: ConversionProvider,
    private val isLogin: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row uses the same layout, so viewType is ignored and each holder is a
     * ConversionViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.conversion_list_item, parent, false)
        return ConversionViewHolder(view)
    }

    /**
     * The adapter keeps no list of its own, so the count always reflects whatever list the
     * provider returns at that moment.
     */
    override fun getItemCount(): Int = provider.getConversionItemList().size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The list is read again here, so the bound guard skips binding when the list has shrunk
        // since the count was taken.
        if (holder is ConversionViewHolder && position < itemCount) {
            val conversionItem = provider.getConversionItemList()[position]
            holder.applyViewForConvert(conversionItem)
            holder.itemView.setOnClickListener {
                // The status is captured at bind time; for error rows the dialog repeats the text
                // that applyViewForConvert already put into the status view.
                if (conversionItem.status.equals("error", ignoreCase = true)) {
                    AlertDialog.Builder(context)
                        .setMessage((holder.itemView.findViewById<View>(R.id.conversion_status) as TextView).text)
                        .setPositiveButton(R.string.ok) { dialog, which -> }
                        .show()
                }
            }
        }
    }

    /**
     * The provider is called on every count and bind, so it should return the current list
     * cheaply.
     */
    interface ConversionProvider {
        fun getConversionItemList(): List<ConversionItem>
    }

    inner class ConversionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.poster)
        private val tvTitle: TextView = itemView.findViewById(R.id.title)
        private val ivShortcut: ImageView = itemView.findViewById(R.id.shortcut)
        private val pbProgress: ProgressBar = itemView.findViewById(R.id.progress)
        private val tvPercent: TextView = itemView.findViewById(R.id.percent)
        private val tvStatus: TextView = itemView.findViewById(R.id.conversion_status)
        private val tvVideoType: TextView = itemView.findViewById(R.id.video_type)

        /**
         * Every branch below sets all the row's views, so a recycled holder does not keep values
         * from a previous item.
         */
        fun applyViewForConvert(item: ConversionItem) {
            // Joins the video type and quality with "- " into one label.
            val videoType = item.videoType + "- " + item.quality
            tvVideoType.text = videoType
            pbProgress.visibility =
                if (item.status.equals("process", ignoreCase = true)) View.VISIBLE else View.GONE
            if (item.status.equals("done", ignoreCase = true)) {
                tvStatus.setText(R.string.offline_conversion_state_done)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.conversion_completed))
            } else if (item.status.equals("process", ignoreCase = true)) {
                val leftTime: String
                if (item.timeLeft < 0) {
                    leftTime = context.getString(R.string.unknown)
                } else {
                    // Formats seconds as minutes and zero-padded seconds. For example, 125 gives 2
                    // and 5, shown as "2:05". A negative value falls back to the unknown string.
                    leftTime = (item.timeLeft / 60).toString() + ":" + DecimalFormat("00").format((item.timeLeft % 60).toLong())
                }
                tvStatus.text =
                    context.getString(R.string.offline_conversion_time_left, leftTime)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.conversion_process))
            } else if (item.status.equals("wait", ignoreCase = true)) {
                tvStatus.setText(R.string.offline_conversion_state_wait)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.conversion_wait))
            } else if (item.status.equals("stop", ignoreCase = true)) {
                tvStatus.setText(R.string.offline_conversion_state_stop)
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.conversion_stopped))
            } else if (item.status.equals("error", ignoreCase = true)) {
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.conversion_failed))
                // AME errors get a codec-specific message. aac is checked before hevc, so a list
                // containing both reports aac. Otherwise an empty codec name is passed.
                if (AmeManager.isAmeConvertError(item.errorCode)) {
                    if (item.needCodecs.contains("aac")) {
                        tvStatus.text = AmeManager.getConvertAmeFailMsg(tvStatus.context, "aac")
                    } else if (item.needCodecs.contains("hevc")) {
                        tvStatus.text = AmeManager.getConvertAmeFailMsg(tvStatus.context, "hevc")
                    } else {
                        tvStatus.text = AmeManager.getConvertAmeFailMsg(tvStatus.context, "")
                    }
                } else {
                    tvStatus.setText(R.string.download_error)
                }
            }
            tvStatus.visibility = View.VISIBLE
            // The percent text shows for running and stopped tasks, while the bar above shows only
            // while processing.
            tvPercent.visibility =
                if (item.status.equals("process", ignoreCase = true) || item.status.equals("stop", ignoreCase = true))
                    View.VISIBLE
                else
                    View.GONE
            // Converts the fraction to a percent and writes it back into the item. For example,
            // 0.4257 becomes 42.57: the bar gets 42 because toInt truncates, and the "#" pattern
            // rounds the text to "43%".
            item.convertProgress = item.convertProgress * 100
            pbProgress.progress = item.convertProgress.toInt()
            tvPercent.text = DecimalFormat("#").format(item.convertProgress) + "%"
            tvTitle.text = item.fileName
            // The listener captures this bound item, so the menu is built from its state each time
            // the shortcut is tapped.
            ivShortcut.setOnClickListener { v ->
                val popupMenu = getPopupMenu(item, v)
                popupMenu?.show()
            }
            // Decodes the poster bytes on each bind. Without a blob the image is cleared, so a
            // recycled row does not show the previous poster.
            item.posterBlob?.let {
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                ivPoster.setImageBitmap(bitmap)
            } ?: ivPoster.setImageDrawable(null)
        }

        /**
         * Builds the menu from taskStatus, not from the status field used for display. An
         * unmatched status leaves the menu empty.
         */
        private fun getPopupMenu(item: ConversionItem, v: View): PopupMenu? {
            val status = item.taskStatus
            val taskId = item.taskId
            val popupMenu = PopupMenu(context, v)
            val menu = popupMenu.menu
            // Waiting or running tasks can be stopped or deleted.
            if (status.equals("wait", ignoreCase = true) || status.equals("process", ignoreCase = true)) {
                menu.add(Menu.NONE, OPTION_STOP, Menu.NONE, R.string.offline_conversion_menu_stop)
                menu.add(
                    Menu.NONE,
                    OPTION_DELETE,
                    Menu.NONE,
                    R.string.delete
                )
            } else if (status.equals("stop", ignoreCase = true)) {
                // Restart is offered for a stopped task only when the user is logged in.
                if (isLogin) {
                    menu.add(Menu.NONE, OPTION_RESTART, Menu.NONE, R.string.offline_conversion_menu_restart)
                }
                menu.add(
                    Menu.NONE,
                    OPTION_DELETE,
                    Menu.NONE,
                    R.string.delete
                )
            } else if (status.equals("done", ignoreCase = true)) {
                menu.add(
                    Menu.NONE,
                    OPTION_DELETE,
                    Menu.NONE,
                    R.string.delete
                )
            } else if (status.equals("error", ignoreCase = true)) {
                menu.add(
                    Menu.NONE,
                    OPTION_DELETE,
                    Menu.NONE,
                    R.string.delete
                )
            }
            // The lambda's item is the menu item and hides the ConversionItem parameter; its id
            // picks the action. Returning true marks the click as handled.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.getItemId()) {
                    OPTION_STOP -> setStop(taskId)
                    OPTION_RESTART -> setRestart(taskId)
                    OPTION_DELETE -> setDelete(taskId)
                }
                true
            }
            return popupMenu
        }

        private fun setStop(taskId: String) {
            // Reads the getter once, because each read builds a new dialog. The callbacks must
            // dismiss the same instance that is shown below.
            val progressDialog = progressDialog
            ConnectionManager.stopOfflineConvert(arrayOf(taskId),
                object : ConnectionManager.OnOfflineConversionChangeListener {
                    override fun onOfflineConversionChange(result: OfflineConversionErrorVo) {
                        // The isShowing check leaves a dialog the user has already cancelled
                        // alone.
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }

                    override fun onGetError(error: Int) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }

                    override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }
                })
            // The dialog is shown after the request starts and stays up until one of the three
            // callbacks dismisses it.
            progressDialog.show()
        }

        /**
         * Works like setStop but asks ConnectionManager to restart the task.
         */
        private fun setRestart(taskId: String) {
            val progressDialog = progressDialog
            ConnectionManager.restartOfflineConvert(arrayOf(taskId),
                object : ConnectionManager.OnOfflineConversionChangeListener {
                    override fun onOfflineConversionChange(result: OfflineConversionErrorVo) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }

                    override fun onGetError(error: Int) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }

                    override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }
                })
            progressDialog.show()
        }

        /**
         * Unlike stop and restart, a reply here also removes local rows for the task.
         */
        private fun setDelete(taskId: String) {
            val progressDialog = progressDialog
            ConnectionManager.deleteOfflineConvert(arrayOf(taskId),
                object : ConnectionManager.OnOfflineConversionChangeListener {
                    override fun onOfflineConversionChange(result: OfflineConversionErrorVo) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        // The task id is bound to the placeholder rather than built into the where
                        // string.
                        val where = "convert_task_id=?"
                        context.contentResolver
                            .delete(DownloadContentProvider.FILES_CONVERSION_URI, where, arrayOf(taskId))
                    }

                    // A server error still deletes the local rows, the same as a successful reply.
                    override fun onGetError(error: Int) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        val where = "convert_task_id=?"
                        context.contentResolver
                            .delete(DownloadContentProvider.FILES_CONVERSION_URI, where, arrayOf(taskId))
                    }

                    // A certificate fingerprint error only closes the dialog and leaves the local
                    // rows in place.
                    override fun onCertFingerprintError(ex: CertificateFingerprintException) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                    }
                })
            progressDialog.show()
        }

        /**
         * Builds a fresh indeterminate dialog on every access. Back cancels it, but touching
         * outside does not.
         */
        private val progressDialog: AlertDialog
            get() {
                val progressDialog = ProgressDialog(context)
                progressDialog.setCancelable(true)
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.isIndeterminate = true
                progressDialog.setMessage(progressDialog.context.getString(R.string.loading))
                return progressDialog
            }
    }

    companion object {
        private const val DIALOG_ID = 0
        /**
         * The option ids only need to differ from each other, because the menu listener matches on
         * them.
         */
        private const val OPTION_STOP = 0
        private const val OPTION_RESTART = 1
        private const val OPTION_DELETE = 2
    }
}
