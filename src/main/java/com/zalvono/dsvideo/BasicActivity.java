package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the phone app's activities: one shared loading dialog, an error dialog and shortcuts to
 * the support action bar.
 */
public class BasicActivity extends AppCompatActivity {

    /**
     * Built on first use and reused by every later show and dismiss.
     */
    private ProgressDialog mProgressDialog;

    public void showProgressDialog() {
        // A dialog cannot be shown on a window that is going away.
        if (isFinishing()) {
            return;
        }
        if (!getProgressDialog().isShowing()) {
            mProgressDialog.show();
        }
    }

    public ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        return mProgressDialog;
    }

    /**
     * Dismisses the loading dialog only when it is up, so unmatched calls are harmless.
     */
    public void dismissProgressDialogIfNeed() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showError(String message) {
        showError(message, null);
    }

    /**
     * The dialog can only be closed with OK, which runs listener (may be null).
     */
    public void showError(String message, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Does nothing until an action bar exists, e.g. before setSupportActionBar.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing would leak the destroyed window.
        dismissProgressDialogIfNeed();
        super.onDestroy();
    }
}
