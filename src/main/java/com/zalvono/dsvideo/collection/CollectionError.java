/*
 * Shows an error dialog for collection operations. The duplicate-name codes from create and edit
 * both map to one duplicate message, and any other code maps to a generic unknown-error message.
 * No dialog is shown when the context is null, is not an Activity, or belongs to an Activity that
 * is finishing.
 */
package com.zalvono.dsvideo.collection;

import android.app.Activity;
import android.content.Context;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.R;

public class CollectionError {
    public static final int DUPLICATE_COLLECTION_NAME_CREATE = 431;
    public static final int DUPLICATE_COLLECTION_NAME_EDIT = 433;

    public static void displayError(Context context, int error) {
        if (context == null) return;
        if (!(context instanceof Activity)) return;
        if (((Activity) context).isFinishing()) return;

        int errorMsg;

        if (error == DUPLICATE_COLLECTION_NAME_CREATE || error == DUPLICATE_COLLECTION_NAME_EDIT) {
            errorMsg = R.string.error_playlist_duplicate;
        } else {
            errorMsg = R.string.error_unknow;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
