/*
 * Shows alert dialogs for missing permissions, with the storage variants filling the app name into
 * a localized message.
 */
package com.zalvono.dsvideo.utils;

import android.app.Activity;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.widget.SimpleAlertDialog;

public class DialogHelper {

    public static void showNoPermissionDialog(Activity activity, int code, String message) {
        // Builds a dialog titled with the alert string, the given message and an OK button; the
        // negative button text is null. The code identifies the dialog for its caller.
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(
                code,
                0,
                activity.getString(R.string.str_alert),
                message,
                activity.getString(R.string.str_ok),
                null,
                false);
        // Shown through the activity's fragment manager via showIfNotShowing.
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showNoDownloadPermissionDialog(Activity activity, int code) {
        // The download and read variants differ only in the format resource, whose placeholder
        // receives the app name.
        showNoPermissionDialog(activity, code,
                String.format(
                        activity.getString(R.string.str_error_no_storage_permission_to_download),
                        activity.getString(R.string.app_name)
                )
        );
    }

    public static void showNoReadPermissionDialog(Activity activity, int code)
    {
        showNoPermissionDialog(activity, code,
                String.format(
                        activity.getString(R.string.str_error_no_storage_permission_to_read),
                        activity.getString(R.string.app_name)
                )
        );
    }

}
