package com.zalvono.sylibx.ui.documents.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalvono.sylibx.ui.documents.R

/**
 * Contacting the support team: an e-mail to the team of the user's region, in the user's mail app.
 */
object ContactSupportUtil {

    enum class Region(val addressId: Int) {
        GLOBAL(R.string.ui_doc_support_address_global),
        CHINA(R.string.ui_doc_support_address_china)
    }

    /**
     * A new e-mail to the region's support address, its subject naming the app.
     */
    @JvmStatic
    fun getContactSupportIntent(context: Context, region: Region): Intent {
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(region.addressId)))
            .putExtra(Intent.EXTRA_SUBJECT, context.applicationInfo.loadLabel(context.packageManager).toString())
    }
}
