/*
 * A settings entry titled with the EULA link string that, when clicked, opens the terms URL
 * resource through an ACTION_VIEW intent. If no app can show the link, the click has no effect.
 */
package com.zalvono.dsvideo.setting

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import android.util.AttributeSet
import com.zalvono.dsvideo.R

class TermsPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    init {
        setTitle(R.string.lib_gdpr_eula_link)
    }

    override fun onClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.terms_url)))
        // Do nothing if no app can open the link
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) { }

    }
}
