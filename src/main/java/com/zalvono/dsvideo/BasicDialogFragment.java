package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the phone app's dialogs. Their layouts carry their own toolbar (id toolbar) in place of
 * a dialog title. Like BasicFragment it owns a loading dialog and switches between a main and a
 * loading view registered by the subclass.
 */
public class BasicDialogFragment extends DialogFragment {

    private ProgressDialog mProgressDialog;
    private Toolbar mToolbar;

    private View mMainView;
    private View mLoadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's toolbar is the title, so the dialog gets no title bar of its own. A
        // subclass may still pick another style after super.onCreate.
        setStyle(STYLE_NO_TITLE, 0);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Finds the toolbar, so setToolbarTitle and getToolbar work from the subclass's own
     * onViewCreated once it has called super.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mToolbar = null;
    }

    public BasicActivity getBasicActivity() {
        return (BasicActivity) getActivity();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setToolbarTitle(int titleResId) {
        if (mToolbar != null) {
            mToolbar.setTitle(titleResId);
        }
    }

    public void setToolbarTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    /**
     * Subclasses reload their content here; the base has nothing to load.
     */
    public void refresh(boolean forceReload) {
    }

    public void showProgressDialog() {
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

    public void setMainView(View view) {
        mMainView = view;
    }

    public void setLoadingView(View view) {
        mLoadingView = view;
    }

    /**
     * Shows the main view and hides the loading view; unregistered views are skipped.
     */
    public void showMainView() {
        setVisible(mMainView, true);
        setVisible(mLoadingView, false);
    }

    public void showLoadingView() {
        setVisible(mMainView, false);
        setVisible(mLoadingView, true);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
