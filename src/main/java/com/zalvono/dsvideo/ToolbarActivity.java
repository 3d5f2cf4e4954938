/*
 * Base activity that installs a layout Toolbar as the support action bar and starts action modes
 * on it. It keeps the current mode so closeActionMode can end it. setToolBar must run before
 * startActionMode, which uses the toolbar directly; the title setters do nothing until then.
 */
package com.zalvono.dsvideo;

import android.view.ActionMode;

import androidx.appcompat.widget.Toolbar;

public class ToolbarActivity extends BasicActivity {

    private Toolbar mToolbar;
    private ActionMode mActionMode;

    public void setToolBar(int toolbarId) {
        mToolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(mToolbar);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    public void updateToolBarTitle(CharSequence title) {
        if(mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    public void updateToolBarTitle(int title) {
        if(mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override public ActionMode startActionMode(ActionMode.Callback callback) {
        // Overrides the activity default so the mode is started on the toolbar and remembered.
        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    public void onActionModeDestroy() {
        mActionMode = null;
    }

    /**
     * Returns true only when a mode was open and has now been finished and cleared.
     */
    public boolean closeActionMode() {
        boolean handled = false;
        if (mActionMode != null) {
            mActionMode.finish();
            onActionModeDestroy();
            handled = true;
        }
        return handled;
    }
}
