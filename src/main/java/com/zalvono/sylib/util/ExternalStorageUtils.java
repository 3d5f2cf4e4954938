/*
 * Finds folders on external storage that the app can write to, and tells the user which storage
 * path is in use. getSDCardInfoList merges two sources, wraps each folder as an
 * ExternalStorageInfo and sorts the result. The first source is the writable child folders of each
 * scan root, which are the storage root from getLocalRoot plus the fixed scan paths. The second is
 * the app's own external files folders. showCurrentPathToUser reads and writes one
 * default-preferences flag that chooses between a dialog and a toast.
 */
package com.zalvono.sylib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.widget.Toast;

import com.zalvono.dsvideo.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ExternalStorageUtils {
    private static final String[] EXTERNAL_STORAGE_LIST;
    private static final String EMULATED = "emulated";
    /**
     * Only the direct child folders of these roots become candidates, not the roots themselves.
     */
    private static final String[] EXTERNAL_STORAGE_SCAN_LIST = {
            "/Removable",
            "/mnt",
    };

    /**
     * When the key is absent it reads as true, so the restriction dialog keeps showing until the
     * user turns it off.
     */
    private static final String PREF_SHOW_KITKAT_SDCARD_RESTRICTION = "show_kitkat_sdcard_restriction";

    static {
        EXTERNAL_STORAGE_LIST = new String[]{
                "/mnt/external_sd",
                Environment.getExternalStorageDirectory().getPath(),
        };
    }

    /**
     * Duplicates are not removed. An entry that passes the canWrite filter can still be
     * restricted, because ExternalStorageInfo rechecks by creating a real file.
     */
    public static List<ExternalStorageInfo> getSDCardInfoList(Context context) {
        List<ExternalStorageInfo> folderList = new ArrayList<>();

        for (String path : getLocalRootList(context)) {
            for (String subPath : getWritableFolder(path)) {
                File external = new File(subPath);
                if (external != null && external.isDirectory() && external.canWrite() && !external.isHidden()) {
                    folderList.add(new ExternalStorageInfo(context, subPath));
                }
            }
        }

        // Entries may be null for a storage volume that is not available, hence the null check.
        File[] externalFolders = ContextCompat.getExternalFilesDirs(context, null);
        for (File external : externalFolders) {
            if (external != null && external.isDirectory() && external.canWrite() && !external.isHidden()) {
                folderList.add(new ExternalStorageInfo(context, external.getPath()));
            }
        }

        // The package path is the storage path plus one shared suffix that starts with '/'. So
        // "/mnt/sd-1" sorts before "/mnt/sd", because '-' is below '/'.
        Collections.sort(folderList);
        return folderList;
    }

    private static ArrayList<String> getLocalRootList(Context context) {
        ArrayList<String> folderList = new ArrayList<>();
        folderList.add(getLocalRoot(context));
        Collections.addAll(folderList, EXTERNAL_STORAGE_SCAN_LIST);
        return folderList;
    }

    /**
     * Climbs from the external storage directory to the folder holding the volumes.
     * "/storage/emulated/0" gives "/storage/emulated", which is named "emulated", so one more step
     * yields "/storage". The result is "/" when checkSDCard fails.
     */
    private static String getLocalRoot(Context context) {
        String path = "/";
        if (checkSDCard()) {
            File storage = Environment.getExternalStorageDirectory().getParentFile();
            if (storage.getName().equals(EMULATED)) {
                storage = storage.getParentFile();
            }
            path = storage.getAbsolutePath();
        }
        return path;
    }

    /**
     * A missing folder, a plain file, or a listing that returns null all yield an empty list,
     * never null.
     */
    private static ArrayList<String> getWritableFolder(String folder_path) {
        ArrayList<String> folderList = new ArrayList<>();

        File storage = new File(folder_path);
        if (storage != null && storage.exists()) {
            String[] mount = storage.list();
            if (mount != null && mount.length != 0) {
                for (String element : mount){
                    String path = storage.getAbsolutePath() + "/" + element;
                    File external = new File(path);
                    if (external != null && external.isDirectory() && external.canWrite() && !external.isHidden()) {
                        folderList.add(path);
                    }

                }
            }
        }
        return folderList;
    }

    /**
     * True only if the storage is mounted read-write and its root reports writable, so
     * MEDIA_MOUNTED_READ_ONLY gives false.
     */
    public static boolean checkSDCard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().canWrite();
        }
        return false;
    }

    public static class ExternalStorageInfo implements Comparable<ExternalStorageInfo> {
        private final String mStoragePath;
        private final boolean mWritable;
        private final String mPackagePath;

        public ExternalStorageInfo(Context context, String path) {
            boolean writable = false;
            File external = new File(path);

            // Writability is decided once, here, by creating a file, so isRestricted can disagree
            // with File.canWrite.
            writable = canCreateFile(external);

            mStoragePath = path;
            mWritable = writable;
            mPackagePath = mStoragePath + String.format(Locale.ENGLISH,"/Android/data/%s/files/", context.getPackageName());
        }

        @Override
        public int compareTo(ExternalStorageInfo other) {
            return mPackagePath.compareTo(other.mPackagePath);
        }

        public String getPath() {
            return mStoragePath;
        }

        public String getPackagePath() {
            return mPackagePath;
        }

        public boolean isRestricted() {
            return mWritable == false;
        }

        /**
         * Any IOException from creating the temp file means false, whether from a missing folder,
         * no permission or a full volume.
         */
        private boolean canCreateFile(File folder) {
            boolean success = false;
            try {
                File temp = File.createTempFile(".test-create-file.", ".tmp", folder);
                temp.delete();
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return success;
        }

    }
    /**
     * Pressing the negative button stores false, so every later call shows only a long toast. The
     * positive button has no listener and just closes the dialog.
     */
    public static void showCurrentPathToUser(final Context context, final String path) {
        boolean showWarning = getShowKitkatSdcardRestriction(context);
        if (showWarning) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.message_sdcard_restriction_after_4_4, path))
                    .setPositiveButton(R.string.str_ok, null)
                    .setNegativeButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setShowKitkatSdcardRestriction(context, false);
                        }
                    })
                    .show();
        } else {
            Toast.makeText(context, context.getString(R.string.current_path, path), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean getShowKitkatSdcardRestriction(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_SHOW_KITKAT_SDCARD_RESTRICTION, true);
    }

    private static void setShowKitkatSdcardRestriction(Context context, boolean show) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_SHOW_KITKAT_SDCARD_RESTRICTION, show).apply();
    }

}
