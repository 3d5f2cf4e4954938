/*
 * Shows a video's title and full summary, taken from the fragment arguments, in a plain alert
 * dialog with no buttons.
 */
package com.zalvono.dsvideo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The whole summary of a video, which the details screen shows cut to its space.
 */
public class SummaryDetailDialog extends DialogFragment {

    /**
     * The texts go in the arguments so the dialog can rebuild them after re-creation.
     */
    public static SummaryDetailDialog newInstance(String title, String summary) {
        SummaryDetailDialog dialog = new SummaryDetailDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("summary", summary);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No buttons are set, so back closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("summary"))
                .create();
    }
}
