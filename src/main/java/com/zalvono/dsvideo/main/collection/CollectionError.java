/*
 * Shows an error alert for a collection server code: both duplicate-name codes map to one
 * duplicate message, and every other code maps to an unknown-error message.
 */
package com.zalvono.dsvideo.main.collection;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.R;

public class CollectionError {

    public static final int DUPLICATE_COLLECTION_NAME_CREATE = 431;
    public static final int DUPLICATE_COLLECTION_NAME_EDIT = 433;

    public static void displayError(Context context, int error_code_from_server) {
        if (context == null)
            return;
        // No dialog is shown unless the context is an Activity that is not finishing, because the
        // alert needs a live activity window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing())
            return;
        int message = R.string.error_unknow;
        switch (error_code_from_server) {
        case DUPLICATE_COLLECTION_NAME_CREATE:
        case DUPLICATE_COLLECTION_NAME_EDIT:
            message = R.string.error_playlist_duplicate;
            break;
        }
        new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
