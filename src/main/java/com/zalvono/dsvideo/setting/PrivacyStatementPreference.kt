/*
 * A settings entry that sets its title once in init and, when clicked, opens the privacy URL
 * string resource with an ACTION_VIEW intent. If no installed app can handle that intent, the
 * click does nothing.
 */
package com.zalvono.dsvideo.setting

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import android.util.AttributeSet
import com.zalvono.dsvideo.R

class PrivacyStatementPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    init {
        setTitle(R.string.privacy_statement)
    }

    override fun onClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_url)))
        // Do nothing if no app can open the link
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) { }
    }
}
