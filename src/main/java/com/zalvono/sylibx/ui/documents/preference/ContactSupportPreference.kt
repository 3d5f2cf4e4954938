/*
 * A list preference whose click shows its own two-button dialog instead of the list. Each button
 * picks the global or China region and starts the support intent ContactSupportUtil builds for
 * that region.
 */
package com.zalvono.sylibx.ui.documents.preference

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.util.ContactSupportUtil

class ContactSupportPreference(context: Context, attrs: AttributeSet?) :
    ListPreference(context, attrs) {

    init {
        setTitle(R.string.ui_doc_contact_support)
        negativeButtonText = ""
    }

    override fun onClick() {
        // Returns without a dialog if the preference has no context.
        val context = context ?: return
        AlertDialog.Builder(context, R.style.UiDoc_ContactSupportDialogTheme)
            .setTitle(R.string.ui_doc_contact_support)
            .setMessage(R.string.ui_doc_contact_support_title)
            .setPositiveButton(R.string.ui_doc_location_global) { _: DialogInterface?, _: Int ->
                startSupportActivity(context, ContactSupportUtil.Region.GLOBAL)
            }
            .setNegativeButton(R.string.ui_doc_location_china) { _: DialogInterface?, _: Int ->
                startSupportActivity(context, ContactSupportUtil.Region.CHINA)
            }
            .show()
    }

    /**
     * If no activity handles the intent, the exception is dropped and the tap does nothing.
     */
    private fun startSupportActivity(context: Context, region: ContactSupportUtil.Region) {
        try {
            context.startActivity(ContactSupportUtil.getContactSupportIntent(context, region))
        } catch (e: ActivityNotFoundException) {
        }
    }
}
