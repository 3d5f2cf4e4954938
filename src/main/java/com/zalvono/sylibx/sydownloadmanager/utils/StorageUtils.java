package com.zalvono.sylibx.sydownloadmanager.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zalvono.sylibx.synofile.SynoFile;

import java.io.IOException;

public class StorageUtils {

    /**
     * Appended to the file name while a download is in progress. delete(dirPath, fileName) removes
     * both the file and its temp file.
     */
    public static final String TEMP_SUFFIX = ".sydownload";

    /**
     * 10 MiB, which is 10,485,760 bytes.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024L * 1024L * 10L;

    /**
     * Check if SD card is mounted and writable.
     * @return
     */
    public static boolean isSdCardWritable() {
        final boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return externalStorageAvailable;
    }

    /**
     * Get the remaining storage in bytes.
     * @param path device storage path
     */
    public static long getAvailableStorage(final String path) {
        try {
            final StatFs statFs = new StatFs(path);
            // For example, 4,096-byte blocks times 1,000 available blocks gives 4,096,000 bytes.
            // Any StatFs failure yields 0.
            final long blockSize = statFs.getBlockSize();
            final long avail = statFs.getAvailableBlocks() * blockSize;
            return avail;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Get current available storage size
     * @return true if available size >= 10 MB
     */
    public static boolean checkAvailStorage(final String path) {
        return getAvailableStorage(path) >= LOW_STORAGE_THRESHOLD;
    }

    public static boolean isSdCardPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void mkdir(final String path) throws IOException {
        final SynoFile file = new SynoFile(path);
        // Only the last path segment is created. mkdir is still attempted when a plain file
        // occupies the path.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
    }

    /**
     * Delete a file and its temporary file.
     * @param dirPath directory containing the file
     * @param fileName name of the file to delete
     * @return true if delete success
     */
    public static boolean delete(final String dirPath, final String fileName) {
        boolean result = delete(new SynoFile(dirPath + "/" + fileName));
        // The non-short-circuit & ensures the temp file delete always runs. A missing file on
        // either side makes the result false.
        result = delete(new SynoFile(dirPath + "/" + fileName + TEMP_SUFFIX)) & result;
        return result;
    }

    public static boolean delete(final String path) {
        return delete(new SynoFile(path));
    }

    /**
     * Deletes recursively, children before the directory itself. A missing path returns false. An
     * entry that is neither a file nor a directory is left in place and counts as success.
     */
    public static boolean delete(final SynoFile file) {
        boolean result = true;
        if (file.exists()) {
            if (file.isDirectory()) {
                for (final SynoFile f : file.listFiles()) {
                    result &= delete(f);
                }
                result &= file.delete();
            } else if (file.isFile()) {
                result &= file.delete();
            }
        } else {
            return false;
        }

        if (!result) {
            Log.e(null, "file delete failed");
        }

        return result;
    }

}
