/*
 * Shows a PIN dialog with the server's message, taken from the fragment arguments. OK stores the
 * digits with PinCodeManager before telling the callback. Cancel, or leaving the dialog with back,
 * reports OnCanceled instead. The callback is optional, and every call to it is guarded against
 * null.
 */
package com.zalvono.dsvideo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalvono.dsvideo.PinCodeManager;
import com.zalvono.dsvideo.R;

/**
 * Asks for the parental control PIN of a protected video, with the server's message (PIN
 * required, or the last one incorrect). The PIN entered is kept (PinCodeManager) for the next
 * stream the app opens, which the server checks.
 */
public class ParentalControlDialogFragment extends DialogFragment {

    public interface ParentalControlCallback {
        void OnPinCodeEntered();

        void OnCanceled();
    }

    /**
     * Not kept in the arguments, so after the fragment is re-created it stays null until
     * setCallback is called again; the dialog then still stores the PIN but tells no one.
     */
    private ParentalControlCallback mCallback;

    public static ParentalControlDialogFragment newInstance(String message) {
        ParentalControlDialogFragment fragment = new ParentalControlDialogFragment();
        Bundle args = new Bundle();
        // The message is kept in the arguments so onCreateDialog can rebuild the dialog after
        // re-creation.
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(ParentalControlCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText pinCode = new EditText(getActivity());
        pinCode.setId(R.id.pin_code);
        // Digits only, shown masked as a password.
        pinCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setView(pinCode)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored first, so a retry started from OnPinCodeEntered already sends the
                        // new PIN.
                        PinCodeManager.setPinCode(pinCode.getText().toString());
                        if (mCallback != null) {
                            mCallback.OnPinCodeEntered();
                        }
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.OnCanceled();
                        }
                    }
                })
                .create();
    }

    /** Back leaves the dialog as Cancel does. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Pressing a button dismisses the dialog rather than cancelling it, so the Cancel button
        // reports through its own listener and not here; each way out reports once.
        if (mCallback != null) {
            mCallback.OnCanceled();
        }
    }
}
