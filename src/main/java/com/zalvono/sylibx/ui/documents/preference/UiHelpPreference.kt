/*
 * A preference that opens the help document through DocumentActivity's intent, passing the
 * applyPrefersColorScheme XML attribute, which defaults to true.
 */
package com.zalvono.sylibx.ui.documents.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.activity.DocumentActivity

class UiHelpPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    init {
        context.obtainStyledAttributes(attrs, R.styleable.UiHelpPreference, 0, 0).run {
            val applyPrefersColorScheme = getBoolean(R.styleable.UiHelpPreference_applyPrefersColorScheme, true)
            // The boolean is already read, so the typed array can be recycled before the intent is
            // built.
            recycle()
            intent = DocumentActivity.generateHelpIntent(context, applyPrefersColorScheme)
        }
        setTitle(R.string.str_help)
    }

}
