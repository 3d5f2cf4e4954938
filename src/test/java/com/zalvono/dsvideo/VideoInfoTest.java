package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A video's info page, as the host run drives it after a login: the server's details and
 * links; the rating, watched mark, favourites, a new collection and the share link, each kept by
 * the server and seen when the page or the collection opens again; the download pages and the
 * player choice; deleting a video's only file removes it from the library.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Test
    public void infoActionsChangeTheServersVideo() throws Exception {
        // the download folder was granted before (the system's folder picker is not in the host)
        new File(Common.DEFAULT_DOWNLOAD_PATH).mkdirs();
        String out = LibraryBrowseTest.afterLogin("5550", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "screen",
                "click rating_layout", "select rating_bar 2", "back", "wait", "menu menu_set_watched", "wait",
                "click favorite", "wait", "click playlist", "wait", "click menu_add", "wait", "type name Rainy days",
                "click ok", "wait", "click \"Rainy days\"", "click ok", "wait", "click \"OK\"", "wait",
                "click share", "wait", "click toggle_is_public_share", "wait", "screen", "click done", "wait",
                "menu menu_download", "wait", "screen", "back", "menu menu_select_player", "wait", "screen", "back",
                "click \"Navigate up\"", "wait", "click \"The Quiet Harbor\"", "wait", "screen", "menu",
                "click \"Navigate up\"", "wait", "click \"Copper Sky\"", "wait", "menu menu_delete", "click \"Delete\"",
                "wait", "screen", "menu home", "wait", "click \"Collections\"", "wait", "click \"Rainy days\"", "wait",
                "screen");
        String info = LibraryBrowseTest.screen(out, 0);
        assertTrue(info, info.startsWith("activity com.zalvono.dsvideo.VideoInfoActivity (over .MainActivity)"));
        for (String detail : new String[] {"title AppCompatTextView \"The Quiet Harbor\"", "genre AppCompatTextView \"Drama\"",
                "duration AppCompatTextView \"1:42:00\"", "rating_bar AppCompatRatingBar (4/5)", "unwatched AppCompatImageView",
                "director AppCompatTextView \"Director : D. Kell\"", "cast AppCompatTextView \"Actors : Ana Torres, Ben Holt\"",
                "reference_imdb AppCompatTextView \"IMDb\"\n        reference_tmdb AppCompatTextView \"TMDb\""}) {
            assertTrue(detail, info.contains(detail));
        }
        assertTrue(out, out.contains("(toast \"Removed from Favorites.\")"));
        String share = LibraryBrowseTest.screen(out, 1);
        assertTrue(share, share.contains("toggle_is_public_share SwitchCompat [x]"));
        assertTrue(share, share.matches("(?s).*share_links AppCompatEditText \"The Quiet Harbor:\\\\nhttp://127\\.0\\.0\\.1:5550/sharing/\\w+\".*"));
        String download = LibraryBrowseTest.screen(out, 2);                        // the download pages' first
        assertTrue(download, download.contains("\"Choose a file\"") && download.contains("info AppCompatTextView \"(1:42:00, 12.7 KB)\""));
        assertTrue(LibraryBrowseTest.screen(out, 3), LibraryBrowseTest.screen(out, 3).contains("title AppCompatTextView \"Living Room TV\""));

        String again = LibraryBrowseTest.screen(out, 4);                          // what the server kept
        assertTrue(again, again.contains("rating_bar AppCompatRatingBar (2/5)"));
        assertFalse(again, again.contains("unwatched"));
        assertTrue(out, out.contains("  menu_set_watched \"Mark as watched\" hidden\n  menu_set_unwatched \"Mark as unwatched\"\n"));

        String movies = LibraryBrowseTest.screen(out, 5);
        assertTrue(movies, movies.startsWith("activity com.zalvono.dsvideo.MainActivity"));
        assertFalse(movies, movies.contains("Copper Sky"));
        String rainy = LibraryBrowseTest.screen(out, 6);
        assertTrue(rainy, rainy.contains("\"The Quiet Harbor\""));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
