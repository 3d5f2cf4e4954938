/*
 * Shows a single-choice dialog built from the titles and checked index that newInstance stores in
 * the arguments. A tap dismisses it and passes the tapped position to the listener set with
 * setListener. The listener lives only in a field, not in the arguments, so a fragment the system
 * recreates starts with none.
 */
package com.zalvono.dsvideo.main.timeline;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user jump to a timeline group: a list of the groups' start dates, the current one
 * checked. Picking one dismisses the dialog and reports the group's index.
 */
public class TimelineDatePickerFragment extends DialogFragment {
    private static final String KEY_TITLES = "titles";
    private static final String KEY_INDEX = "index";

    public interface OnDatePickListener {
        void onDatePick(int index);
    }

    private OnDatePickListener mListener;

    /**
     * Both values go into the arguments bundle, which survives the fragment's recreation;
     * constructor arguments would not.
     */
    public static TimelineDatePickerFragment newInstance(String[] titles, int index) {
        TimelineDatePickerFragment fragment = new TimelineDatePickerFragment();
        Bundle args = new Bundle();
        args.putStringArray(KEY_TITLES, titles);
        args.putInt(KEY_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnDatePickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws if the fragment was built without newInstance, so callers must create it through
        // that method.
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(args.getStringArray(KEY_TITLES), args.getInt(KEY_INDEX),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // With no listener, as after recreation, a pick just closes the
                            // dialog.
                            if (mListener != null) {
                                mListener.onDatePick(which);
                            }
                        })
                .create();
    }
}
