/*
 * Base fragment that gives subclasses a shared indeterminate loading dialog and a one-button error
 * alert, both skipped while the fragment is not added. The progress dialog is created in onCreate,
 * so showProgressDialog, dismissProgressDialog and getProgressDialog need onCreate to have run
 * first. The dialog is dismissed on every pause.
 */
package com.zalvono.dsvideo.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.zalvono.dsvideo.R;

public class BasicFragment extends Fragment {

    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Indeterminate and not closed by outside touches; only dismissProgressDialog or onPause
        // hides it.
        mProgressDialog.setIndeterminate(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void showProgressDialog() {
        if (!isAdded()) {
            return;
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Dismisses only when the dialog is showing and the fragment is attached.
        if (mProgressDialog.isShowing() && isAdded()) {
            mProgressDialog.dismiss();
        }
    }

    public void showError(String message) {
        showError(message, null);
    }

    public void showError(String message, DialogInterface.OnClickListener listener) {
        if (!isAdded()) {
            return;
        }
        // Also skipped when the user-visible hint is false, so fragments hidden from the user
        // raise no alerts.
        if (!getUserVisibleHint()) {
            return;
        }
        // Not cancelable, so the user must press OK, which runs the listener; the listener may be
        // null.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Does nothing here; subclasses override it to reload.
     */
    public void refresh(boolean refresh) {

    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
