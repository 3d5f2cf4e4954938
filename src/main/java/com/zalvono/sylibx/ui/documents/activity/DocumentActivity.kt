/*
 * Shows one document: onCreate reads a document type and a CSS flag from the launching intent,
 * titles the toolbar from the type, and puts a DocumentFragment built from both into the
 * container. generateHelpIntent builds such an intent for the help document.
 */
package com.zalvono.sylibx.ui.documents.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.data.DocumentType
import com.zalvono.sylibx.ui.documents.fragment.DocumentFragment

class DocumentActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ui_doc_activity_document)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Kept when intent is null; otherwise replaced by the type read from the KEY_TYPE extra.
        var type = DocumentType.getType(null)
        var applyCss = true
        intent?.let {
            type = DocumentType.getType(it.getStringExtra(KEY_TYPE))
            applyCss = it.getBooleanExtra(KEY_APPLY_CSS, true)
        }

        // A titleId of 0 leaves the toolbar title as it is.
        if (type.titleId != 0) {
            toolbar.setTitle(type.titleId)
        }

        // replace drops any fragment already in the container before adding the new one.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, DocumentFragment.newInstance(type.name, applyCss))
            .commit()
    }


    companion object {
        const val KEY_TYPE = "type"
        const val KEY_APPLY_CSS = "apply_css"

        /**
         * The flag goes under KEY_APPLY_CSS, which onCreate reads as applyCss, defaulting to true
         * when absent.
         */
        fun generateHelpIntent(context: Context, applyPrefersColorScheme: Boolean = true): Intent {
            return Intent(context, DocumentActivity::class.java).apply {
                putExtra(KEY_TYPE, DocumentType.Help.name)
                putExtra(KEY_APPLY_CSS, applyPrefersColorScheme)
            }
        }
    }
}
