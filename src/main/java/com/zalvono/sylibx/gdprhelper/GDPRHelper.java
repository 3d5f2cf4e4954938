package com.zalvono.sylibx.gdprhelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.R;

/**
 * Asks once for agreement to the terms of service and privacy statement. The answer is kept in a
 * private preference file; until it is given, a dialog that cannot be dismissed otherwise is shown.
 */
public class GDPRHelper {
    private static final String PREF_NAME = "gdpr_agreement";
    private static final String KEY_AGREED = "agreed";
    private static final String DIALOG_TAG = "gdpr_agreement_dialog";
    private static final String ARG_DATA = "data";

    /**
     * Implemented by the activity passed to {@link #checkAgreement}.
     */
    public interface Callbacks {
        void onGDPRAgreed(boolean allAgreed, AgreementInfo info, Bundle data);
    }

    public static AgreementInfo getAgreementInfo(Context context) {
        boolean agreed = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
        return new AgreementInfo(agreed);
    }

    /**
     * Calls back the activity at once when already agreed; otherwise shows the agreement dialog
     * (once, also across re-creation) and calls back when it is accepted. data is handed back as
     * it was given.
     */
    public static void checkAgreement(Activity activity, FragmentManager fragmentManager, Bundle data) {
        AgreementInfo info = getAgreementInfo(activity);
        if (info.isAgreed()) {
            notifyAgreed(activity, info, data);
            return;
        }
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
            AgreementDialogFragment dialog = new AgreementDialogFragment();
            Bundle args = new Bundle();
            args.putBundle(ARG_DATA, data);
            dialog.setArguments(args);
            dialog.show(fragmentManager, DIALOG_TAG);
        }
    }

    private static void notifyAgreed(Activity activity, AgreementInfo info, Bundle data) {
        if (activity instanceof Callbacks) {
            // No optional items are asked for, so agreeing to the terms agrees to all.
            ((Callbacks) activity).onGDPRAgreed(info.isAgreed(), info, data);
        }
    }

    public static class AgreementDialogFragment extends DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.sylib_gdpr_title)
                    .setMessage(R.string.sylib_gdpr_message)
                    .setPositiveButton(R.string.sylib_gdpr_agree, (dialog, which) -> onAgree())
                    .create();
        }

        private void onAgree() {
            Activity activity = requireActivity();
            activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_AGREED, true).apply();
            notifyAgreed(activity, getAgreementInfo(activity), requireArguments().getBundle(ARG_DATA));
        }
    }
}
