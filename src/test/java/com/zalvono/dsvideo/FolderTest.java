/*
 * Drives the host run on its own port after a login and opens the Movies library's folders. It
 * captures four screens and checks that each one shows the expected folder, its parent, or the
 * video info activity.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A library's folders, as the host run drives it: entering a folder shows its sub-folders or
 * its files, back goes up one level, and a file opens the video's info.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    @Test
    public void foldersOpenGoBackAndFilesOpenVideoInfo() throws Exception {
        // The script enters "video" and then "movie", goes back, re-enters "movie" and opens a
        // file, capturing a screen after each step.
        String out = LibraryBrowseTest.afterLogin("5301", "click \"Movies\"", "wait", "click \"Folders\"", "wait",
                "click \"video\"", "wait", "screen", "click \"movie\"", "wait", "screen", "back", "wait", "screen",
                "click \"movie\"", "wait", "click \"The Quiet Harbor (2019).mp4\"", "wait", "screen");
        String video = LibraryBrowseTest.screen(out, 0);
        // The folder name sits in the toolbar directly above its image button, which is how the
        // title is told apart from list rows.
        assertTrue(video, video.contains("AppCompatTextView \"video\"\n      - AppCompatImageButton"));   // the title
        assertTrue(video, video.contains("season_title AppCompatTextView \"Folders\""));
        assertTrue(video, video.contains("title AppCompatTextView \"movie\""));

        String movie = LibraryBrowseTest.screen(out, 1);
        assertTrue(movie, movie.contains("season_title AppCompatTextView \"Files\""));
        assertTrue(movie, movie.contains("title AppCompatTextView \"Copper Sky (2021).mkv\""));
        assertTrue(movie, movie.contains("title AppCompatTextView \"The Quiet Harbor (2019).mp4\""));

        String up = LibraryBrowseTest.screen(out, 2);
        assertTrue(up, up.contains("AppCompatTextView \"video\"\n      - AppCompatImageButton"));
        assertTrue(up, up.contains("title AppCompatTextView \"movie\""));

        // Opening a file starts VideoInfoActivity on top of MainActivity, not another folder
        // level.
        String info = LibraryBrowseTest.screen(out, 3);
        assertTrue(info, info.startsWith("activity com.zalvono.dsvideo.VideoInfoActivity (over .MainActivity)"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
