package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filter, as the host run drives it: its choices come from the server's metadata,
 * picking one narrows the list and reset restores it (version 2: in the search screen); on a
 * server whose movie API is version 1 the library's own list takes one choice a category and keeps
 * it for that library.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void filterNarrowsTheListAndResetRestoresIt() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5306", "click \"Movies\"", "wait", "menu menu_search", "wait",
                "type search_text holt", "key ENTER", "wait", "menu menu_search_filter", "wait", "click \"Genre\"", "wait",
                "screen", "click \"Science Fiction\"", "wait", "back", "screen", "click \"Reset\"", "wait", "screen");
        String choices = LibraryBrowseTest.screen(out, 0);
        assertTrue(choices, choices.contains("dialog Dialog (FilterConditionsFragment)"));
        for (String genre : new String[] {"Adventure", "Drama", "Science Fiction"}) {
            assertTrue(genre, choices.contains("AppCompatCheckedTextView \"" + genre + "\" [ ]"));
        }
        assertFalse(choices, choices.contains("\"Music\""));                        // another library's

        String narrowed = LibraryBrowseTest.screen(out, 1);
        assertTrue(narrowed, narrowed.contains("recycler_view RecyclerView (1 items)"));
        assertTrue(narrowed, narrowed.contains("\"Copper Sky\"") && !narrowed.contains("The Quiet Harbor"));
        assertTrue(narrowed, narrowed.contains("content AppCompatTextView \"Science Fiction\""));

        String reset = LibraryBrowseTest.screen(out, 2);
        assertTrue(reset, reset.contains("recycler_view RecyclerView (2 items)"));
        assertFalse(reset, reset.contains("content AppCompatTextView \"Science Fiction\""));
    }

    @Test
    public void versionOneFilterIsKeptPerLibrary() throws Exception {
        System.setProperty("host.server.api", "SYNO.VideoStation.Movie=1");
        String out;
        try {
            out = LibraryBrowseTest.afterLogin("5307", "click \"Movies\"", "wait", "click \"All\"", "wait",
                    "menu menu_filter", "wait", "click \"Genre\"", "wait", "click \"Drama\"", "wait", "back", "click ok",
                    "menu home", "wait", "click \"TV Shows\"", "wait", "menu home", "wait", "click \"Movies\"", "wait", "screen");
        } finally {
            System.clearProperty("host.server.api");
        }
        String movies = LibraryBrowseTest.screen(out, 0);
        assertTrue(movies, movies.contains("(page 0 of 4)"));                      // no recently released page
        assertTrue(movies, movies.contains("\"The Quiet Harbor\""));
        assertFalse(movies, movies.contains("Copper Sky"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
