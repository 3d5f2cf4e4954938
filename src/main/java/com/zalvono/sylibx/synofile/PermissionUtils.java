package com.zalvono.sylibx.synofile;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

/**
 * Checks and requests access to files and folders on the device.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * {@link GrantStatus#Invalid} when the file does not exist; {@link GrantStatus#Granted} when
     * the app can read it (a folder: read and write); else {@link GrantStatus#Denied}.
     */
    public static GrantStatus checkGrantStatus(SynoFile file) {
        if (!file.exists()) {
            return GrantStatus.Invalid;
        }
        boolean usable = file.canRead() && (!file.isDirectory() || file.canWrite());
        return usable ? GrantStatus.Granted : GrantStatus.Denied;
    }

    /**
     * Asks the user to pick a folder to give the app access to (the system folder picker); the
     * answer, with the chosen tree URI as data, comes to the fragment's onActivityResult with
     * {@code requestCode}.
     */
    public static void checkPermission(Fragment fragment, int requestCode) {
        checkPermission(fragment, requestCode, null);
    }

    /**
     * Same as {@link #checkPermission(Fragment, int)}, with the picker opened at {@code path}
     * (its folder, when it is a file) when that is on shared storage.
     */
    public static void checkPermission(Fragment fragment, int requestCode, String path) {
        checkPermission(fragment, requestCode, path, false);
    }

    /**
     * Same as {@link #checkPermission(Fragment, int, String)}; {@code readOnly} asks for read
     * access only.
     */
    public static void checkPermission(Fragment fragment, int requestCode, String path,
            boolean readOnly) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (readOnly ? 0 : Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (!TextUtils.isEmpty(path)) {
            SynoFile file = new SynoFile(path);
            String folder = file.isFile() ? file.getParent() : file.getPath();
            Uri initial = SAFUtils.getDocumentUriFromPath(folder);
            if (initial != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
            }
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
