package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * Base of the phone app's fragments. It owns a loading dialog, an error dialog, and switches
 * between a main, a loading and an error view that subclasses register from their layout.
 */
public class BasicFragment extends Fragment {

    /**
     * Built in onCreate, so subclasses can configure it right after super.onCreate.
     */
    private ProgressDialog mProgressDialog;

    private View mMainView;
    private View mLoadingView;
    private View mErrorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the spinner does not stay up over another screen.
        dismissProgressDialog();
    }

    public BasicActivity getBasicActivity() {
        return (BasicActivity) getActivity();
    }

    /**
     * Subclasses reload their content here; the base has nothing to load.
     */
    public void refresh(boolean forceReload) {
    }

    /**
     * Shows title in the host activity's title (its toolbar for a ToolbarActivity).
     */
    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void showProgressDialog() {
        // Ignored when the fragment is not attached to an activity.
        if (!isAdded() || mProgressDialog == null) {
            return;
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    public void showError(String message) {
        showError(message, null);
    }

    /**
     * Errors show only while the fragment is added and visible to the user, so pages of a pager
     * that are off screen do not raise dialogs. listener (may be null) runs on OK.
     */
    public void showError(String message, DialogInterface.OnClickListener listener) {
        if (!isAdded() || !getUserVisibleHint()) {
            return;
        }
        new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    public void setMainView(View view) {
        mMainView = view;
    }

    public void setLoadingView(View view) {
        mLoadingView = view;
    }

    public void setErrorView(View view) {
        mErrorView = view;
    }

    /**
     * Each show method makes its view visible and hides the other two; views never registered are
     * skipped.
     */
    public void showMainView() {
        switchTo(mMainView);
    }

    public void showLoadingView() {
        switchTo(mLoadingView);
    }

    public void showErrorView() {
        switchTo(mErrorView);
    }

    private void switchTo(View shown) {
        for (View view : new View[]{mMainView, mLoadingView, mErrorView}) {
            if (view != null) {
                view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
            }
        }
    }
}
