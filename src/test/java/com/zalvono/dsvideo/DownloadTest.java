/*
 * The first four tests drive the app through StartTest.host or LibraryBrowseTest.afterLogin. They
 * check the screen dumps and notifications in the resulting transcript, and compare the files in
 * Common.DEFAULT_DOWNLOAD_PATH with the bytes of stubs/server/sample.ts. The last two tests skip
 * the UI. One inserts a paused row through DownloadContentProvider and sends a progress broadcast
 * to DownloadMessageService. The other feeds exceptions to DownloadExceptionMap and error codes to
 * DownloadItem. newProcess runs before each test and forgetLogins after it.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.DownloadMessageService;
import com.zalvono.dsvideo.download.OfflineConversionMonitorService;
import com.zalvono.dsvideo.download.item.DownloadItem;
import com.zalvono.host.HostRun;
import com.zalvono.sylibx.sydownloadmanager.errors.DownloadExceptionMap;
import com.zalvono.sylibx.sydownloadmanager.errors.DownloadIncompleteException;
import com.zalvono.sylibx.sydownloadmanager.errors.FileExistException;
import com.zalvono.sylibx.sydownloadmanager.errors.NoEnoughStorageException;
import com.zalvono.sylibx.sydownloadmanager.errors.PermissionDeniedException;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.net.CookieManager;
import com.zalvono.sylibx.sydownloadmanager.services.DownloadManager;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.EOFException;
import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads and offline conversion, as the host run drives them after a login: a file's own
 * bytes land in the download folder (paused and resumed on the way), a conversion the server runs
 * is downloaded when done, conversions stop, restart, fail and are deleted, and a finished
 * download plays and is deleted from the login screen's offline videos, one whose file is gone is
 * dropped at the next login; a pause that progress overtakes; the errors the code maps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class DownloadTest {

    /**
     * This file name is used both to pick the file in the download chooser and to find its row,
     * its notification and its path on disk.
     */
    private static final String HARBOR = "The Quiet Harbor (2019).mp4";

    /**
     * The download manager, its cookies and the conversion monitor are the process's singletons: a
     * start in this test is a new process (an earlier test's app is gone), and the folder is empty.
     */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(DownloadManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CookieManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ThreadPoolExecutor downloads = ReflectionHelpers.getStaticField(DownloadManager.class, "DOWNLOAD_EXECUTOR");
        downloads.setKeepAliveTime(1, TimeUnit.MILLISECONDS); // its thread is this start's
        // DOWNLOAD_EXECUTOR is a static field and is not replaced, so its threads, core threads
        // included, are made to expire after 1 ms idle. An idle thread left by an earlier test
        // therefore does not carry this test's downloads.
        downloads.allowCoreThreadTimeOut(true);
        // getInstance is null when no monitor service exists yet, so only a monitor left from an
        // earlier start is destroyed.
        if (OfflineConversionMonitorService.getInstance() != null) {
            OfflineConversionMonitorService.getInstance().onDestroy();
        }
        new SynoFile(Common.DEFAULT_DOWNLOAD_PATH).delete();
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    private static byte[] downloaded(String folder, String name) throws Exception {
        // Each download lands in a folder named after the video's title. Files.readAllBytes throws
        // an IOException if the file is absent, which fails the test.
        return Files.readAllBytes(Paths.get(Common.DEFAULT_DOWNLOAD_PATH, folder, name));
    }

    private static byte[] sample() throws Exception {
        // The path is relative and is resolved against the working directory of the test run.
        return Files.readAllBytes(Paths.get("stubs/server/sample.ts"));
    }

    @Test
    public void originalFileLandsByteForByteAfterPauseAndResume() throws Exception {
        // The short waits keep the download running when the list is dumped and paused. The
        // commands request four screens, numbered 0 to 3.
        String out = LibraryBrowseTest.afterLogin("5700", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "menu menu_download", "wait", "click \"" + HARBOR + "\"", "wait 0.2",
                "click \"Original\"", "back", "menu home", "wait 0.2", "click \"Downloads\"", "wait 0.8", "screen",
                "click shortcut", "click \"Pause\"", "wait", "screen", "click shortcut", "click \"Resume\"", "wait", "screen",
                "menu home", "wait", "click \"Concerts\"", "wait", "notification \"" + HARBOR + "\"", "wait", "screen");
        String downloading = LibraryBrowseTest.screen(out, 0);
        // (?s) lets ".*" span the dump's lines. The total of 12.7 KB follows from the sample's
        // 12972 bytes: 12972 / 1024 ≈ 12.67, shown as 12.7.
        assertTrue(downloading, downloading.matches("(?s).*progress ProgressBar \\(\\d+/100\\).*size AppCompatTextView \"[\\d.]+ KB/12\\.7 KB\".*"));
        assertTrue(out, LibraryBrowseTest.screen(out, 1).contains("download_status AppCompatTextView \"Paused\""));
        assertTrue(out, LibraryBrowseTest.screen(out, 2).contains("title AppCompatTextView \"" + HARBOR + "\"\n"
                + "            year AppCompatTextView \"2019-05-10\"\n            video_type AppCompatTextView \"Movies\""));
        assertArrayEquals(sample(), downloaded("The Quiet Harbor", HARBOR));      // resumed with a range
        assertTrue(out, out.contains("(notification \"" + HARBOR + "\" \"Download finished\")"));
        // Tapping the notification hands a new intent to the MainActivity that is already running,
        // rather than starting one.
        assertTrue(out, out.contains("> notification \"" + HARBOR + "\"\n(new intent for .MainActivity)"));
        assertTrue(out, LibraryBrowseTest.screen(out, 3).contains("- AppCompatTextView \"Downloads\"\n"));

        assertTrue(new File(Common.DEFAULT_DOWNLOAD_PATH, "The Quiet Harbor/" + HARBOR).delete()); // by a file manager
        // A second host run on the same port starts from a login screen where only the password
        // needs typing.
        String again = StartTest.host("5700", "wait", "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait",
                "menu home", "wait", "click \"Downloads\"", "wait", "screen");
        String after = LibraryBrowseTest.screen(again, 0);                          // the login dropped the lost file's row
        assertTrue(after, after.contains("empty_view AppCompatTextView \"No downloads\"") && !after.contains(HARBOR));
    }

    @Test
    public void conversionStopsRestartsAndIsDownloadedWhenDone() throws Exception {
        // Choosing "Low" asks the server for a conversion, whose row appears on pager page 1.
        // "wait 20" gives the conversion time to finish and be downloaded before the last screen.
        String out = LibraryBrowseTest.afterLogin("5701", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "menu menu_download", "wait", "click \"" + HARBOR + "\"", "wait 0.2",
                "click \"Low\"", "wait 0.2", "back", "menu home", "wait 0.2", "click \"Downloads\"", "wait 0.2",
                "select pager 1", "click shortcut", "click \"Stop\"", "wait 3", "screen",
                "click shortcut", "click \"Restart\"", "wait 3", "screen", "wait 20", "screen");
        assertTrue(out, LibraryBrowseTest.screen(out, 0).contains("conversion_status AppCompatTextView \"Stopped\""));
        String restarted = LibraryBrowseTest.screen(out, 1);
        // A restarted conversion lists its type and quality and no longer shows "Stopped".
        assertTrue(restarted, restarted.contains("video_type AppCompatTextView \"MOVIE- low\"")
                && !restarted.contains("\"Stopped\""));
        String done = LibraryBrowseTest.screen(out, 2);                             // downloaded, no conversion left
        // The converted file takes " (low)" before its extension and is then listed like an
        // ordinary movie download.
        assertTrue(done, done.contains("title AppCompatTextView \"The Quiet Harbor (2019) (low).mp4\"\n"
                + "            year AppCompatTextView \"2019-05-10\"\n            video_type AppCompatTextView \"Movies\""));
        assertFalse(done, done.contains("conversion_status"));
        assertArrayEquals(sample(), downloaded("The Quiet Harbor", "The Quiet Harbor (2019) (low).mp4"));
    }

    @Test
    public void finishedDownloadPlaysAndIsDeletedFromOfflineVideos() throws Exception {
        // The viewer account logs in from the welcome wizard. The later back, back and "Yes" end
        // the session, so tapping the notification opens the login screen, from which
        // login_offline reaches the offline list.
        String out = StartTest.host("5702", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5702", "type LoginPage_Edit_Account viewer",
                "type LoginPage_Edit_Password viewer-pass", "click btn_login", "wait", "menu home", "wait",
                "click \"Movies\"", "wait", "click \"All\"", "wait", "click \"The Quiet Harbor\"", "wait",
                "menu menu_download", "wait", "click \"" + HARBOR + "\"", "wait", "back", "back", "wait", "click \"Yes\"",
                "wait", "notification \"" + HARBOR + "\"", "wait", "click login_offline", "wait", "screen",
                "click \"" + HARBOR + "\"", "wait", "screen", "click play", "wait", "back", "menu delete", "click \"Yes\"",
                "wait", "screen");
        // The folder is captured here and checked at the end, after the delete.
        File folder = new File(Common.DEFAULT_DOWNLOAD_PATH, "The Quiet Harbor");
        assertTrue(out, out.contains("(notification \"" + HARBOR + "\" \"Download finished\")"));
        assertTrue(out, out.contains("> notification \"" + HARBOR + "\"\n(started .LoginActivity)")); // logged out
        String offline = LibraryBrowseTest.screen(out, 0);
        assertTrue(offline, offline.startsWith("activity com.zalvono.dsvideo.download.ui.OfflineActivity"));
        assertTrue(offline, offline.contains("title AppCompatTextView \"" + HARBOR + "\""));
        String info = LibraryBrowseTest.screen(out, 1);
        assertTrue(info, info.contains("- AppCompatTextView \"The Quiet Harbor\"") && info.contains("play AppCompatImageView"));
        // The player is given a URL with its spaces percent-encoded, and it reads all 12972 bytes
        // of the sample.
        assertTrue(out, out.contains("/The%20Quiet%20Harbor/The%20Quiet%20Harbor%20(2019).mp4)\n"
                + "(the player starts at 1 ms and read 12972 bytes"));
        String deleted = LibraryBrowseTest.screen(out, 2);
        assertTrue(deleted, deleted.startsWith("activity com.zalvono.dsvideo.download.ui.OfflineActivity"));
        assertTrue(deleted, deleted.contains("empty_view AppCompatTextView \"No downloads\"") && !deleted.contains(HARBOR));
        // The delete removes the title's folder from disk, not just the list row.
        assertFalse(folder.exists());
    }

    /**
     * A file under parental control is refused without the PIN: the download fails as the PIN
     * error and its resume asks for the PIN; a folder whose storage is full fails the download; a
     * conversion of a file the codec pack can't decode fails with the codec, and is deleted.
     */
    @Test
    public void refusedFullAndUndecodableFailAsTheCodeShowsThem() throws Exception {
        // The arguments are the block count 100, with zero free and zero available blocks. Copper
        // Sky's folder therefore reports no space, which fails its original-file download.
        ShadowStatFs.registerStats(Common.DEFAULT_DOWNLOAD_PATH + "/Copper Sky", 100, 0, 0);
        // The commands run in this order. A medium conversion of Copper Sky fails on the codec and
        // is deleted. The concert's original file fails without the PIN. Copper Sky's original
        // file fails on storage. Finally the concert's download is resumed and the PIN 2468 is
        // typed.
        String out = LibraryBrowseTest.afterLogin("5703", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"Copper Sky\"", "wait", "menu menu_download", "wait", "click \"Copper Sky (2021).mkv\"", "wait 0.2",
                "click \"Medium\"", "wait 0.2", "back", "menu home", "wait 0.2", "click \"Downloads\"", "wait 0.2",
                "select pager 1", "wait 3", "screen", "click shortcut", "click \"Delete\"", "wait", "screen",
                "menu home", "wait", "click \"Concerts\"", "wait", "click \"All\"", "wait", "click \"Live at the Old Mill\"",
                "wait", "menu menu_download", "wait", "click \"Live at the Old Mill.mp4\"", "wait 0.2", "click \"Original\"",
                "back", "menu home", "wait", "click \"Movies\"", "wait", "click \"All\"", "wait", "click \"Copper Sky\"", "wait",
                "menu menu_download", "wait", "click \"Copper Sky (2021).mkv\"", "wait 0.2", "click \"Original\"", "back",
                "menu home", "wait", "click \"Downloads\"", "wait", "screen", "click shortcut", "click \"Resume\"", "wait",
                "type android:edit 2468", "click \"OK\"", "wait", "screen");
        String conversion = LibraryBrowseTest.screen(out, 0);                     // HEVC, not in the codec pack
        assertTrue(conversion, conversion.contains("video_type AppCompatTextView \"MOVIE- medium\""));
        assertTrue(conversion, conversion.contains("conversion_status AppCompatTextView \"A codec needed to convert this video"
                + " is missing on the server. Please update the media codec package.\""));
        // After the delete, the conversion page holds no conversion rows.
        assertFalse(out, LibraryBrowseTest.screen(out, 1).contains("conversion_status"));
        String failed = LibraryBrowseTest.screen(out, 2);
        assertTrue(failed, failed.contains("title AppCompatTextView \"Live at the Old Mill.mp4\"\n"
                + "            year AppCompatTextView \"2018-08-20\"\n"
                + "            download_status AppCompatTextView \"Download failed: The PIN code is incorrect.\""));
        assertTrue(failed, failed.contains("title AppCompatTextView \"Copper Sky (2021).mkv\"\n"
                + "            year AppCompatTextView \"2021-11-02\"\n"
                + "            download_status AppCompatTextView \"Download failed: Not enough storage space.\""));
        // Once resumed with the PIN, the concert is listed as a finished movie download, and its
        // bytes match the sample.
        assertTrue(out, LibraryBrowseTest.screen(out, 3).contains("title AppCompatTextView \"Live at the Old Mill.mp4\"\n"
                + "            year AppCompatTextView \"2018-08-20\"\n            video_type AppCompatTextView \"Movies\""));
        assertArrayEquals(sample(), downloaded("Live at the Old Mill", "Live at the Old Mill.mp4"));
    }

    /** A progress broadcast that lands after the user paused the download leaves the row paused. */
    @Test
    public void progressAfterPauseLeavesTheDownloadPaused() {
        Context app = RuntimeEnvironment.getApplication();
        // Creating the service puts DownloadMessageService in place to handle the progress
        // broadcast sent below.
        Robolectric.setupService(DownloadMessageService.class);
        ContentValues row = new ContentValues();
        row.put(DownloadContentProvider.VIDEO_ID, "7");
        row.put(DownloadContentProvider.VIDEO_TYPE, "movie");
        row.put(DownloadContentProvider.FILE_ID, "70");
        row.put(DownloadContentProvider.FILE_URL, "http://127.0.0.1:5704/harbor.mp4");
        row.put(DownloadContentProvider.STATUS, "paused");
        // The row is stored as paused and keyed by its file URL, which is the same URL the
        // broadcast's DownloadData carries.
        app.getContentResolver().insert(DownloadContentProvider.FILES_DOWNLOAD_URI, row);
        // sendBroadcastSync delivers the broadcast before it returns, so the query below already
        // sees the row as left by the progress update of 2048 of 4096 bytes.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("update_progress")
                .putExtra("downloadData", new DownloadData(HARBOR, "http://127.0.0.1:5704/harbor.mp4", "/x"))
                .putExtra("download_size", 2048L).putExtra("totalSize", 4096L));
        try (Cursor c = app.getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI, null,
                "fileUrl = ?", new String[] {"http://127.0.0.1:5704/harbor.mp4"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("paused", c.getString(c.getColumnIndex(DownloadContentProvider.STATUS)));
        }
    }

    /** Exact classes map to codes (a subclass is unknown), codes to the messages the list shows. */
    @Test
    public void downloadErrorsMapToTheirMessages() {
        // Each exception class asserted here maps to its own code. An EOFException, which is not
        // listed, falls to 400.
        assertEquals(407, DownloadExceptionMap.getErrInfo(new NoEnoughStorageException("full")));
        assertEquals(404, DownloadExceptionMap.getErrInfo(new PermissionDeniedException("401")));
        assertEquals(406, DownloadExceptionMap.getErrInfo(new FileExistException("there")));
        assertEquals(408, DownloadExceptionMap.getErrInfo(new DownloadIncompleteException("short")));
        assertEquals(403, DownloadExceptionMap.getErrInfo(new SocketTimeoutException()));
        assertEquals(400, DownloadExceptionMap.getErrInfo(new EOFException()));        // an unlisted IOException
        String[] shown = new String[5];
        // Each code is set on a fresh DownloadItem. In this order 408 shows "Connection error."
        // and 400 shows the unknown-error message.
        int[] codes = {407, 404, 406, 408, 400};
        for (int i = 0; i < codes.length; i++) {
            DownloadItem item = new DownloadItem();
            item.setErrorCode(codes[i]);
            // getErrorDisplayId returns a string resource id, which the application resolves to
            // the text the list shows.
            shown[i] = RuntimeEnvironment.getApplication().getString(item.getErrorDisplayId());
        }
        assertArrayEquals(new String[] {"Not enough storage space.", "The PIN code is incorrect.", "The file already exists.",
                "Connection error.", "An unknown error occurred."}, shown);
    }
}
