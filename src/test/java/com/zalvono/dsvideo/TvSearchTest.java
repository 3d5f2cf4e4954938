/*
 * Checks both search screens through scripted TvStartTest.tv runs after login. A library's search
 * is typed twice in one run, so dumps 2 and 3 show a match and a miss. The global search is
 * submitted with ENTER, and only its last dump is read.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A library's search orb (SearchActivity, SearchFragment): the typed keyword's
 * matches in that library only, an empty row for none; the browse screen's search orb
 * (SearchGlobalActivity): on submit, one row per library with its matches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvSearchTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void searchInALibraryListsItsMatches() throws Exception {
        // Two downs pick a library header before its search orb is clicked. Right then moves focus
        // to the text editor before typing.
        String out = TvStartTest.tv("5653", TvStartTest.login("5653", "admin", "admin-pass",
                "key DPAD_DOWN", "key DPAD_DOWN", "wait", "click orb_search", "wait", "key DPAD_RIGHT",
                "type lb_search_text_editor harbor", "wait", "screen", "type lb_search_text_editor zzz", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.ui.SearchActivity (over .ui.MainActivity)"));
        assertTrue(screens[2], screens[2].matches("(?s).*row_header RowHeaderView \"Search results\".*\\(1 items\\)"
                + ".*\"The Quiet Harbor\".*"));
        // "Harbor Lights" also holds the keyword but is a TV show, so its absence shows the search
        // stays within the chosen library.
        assertFalse(screens[2], screens[2].contains("Harbor Lights"));                           // a TV show
        // "zzz" matches nothing, and the results row is still there with zero items.
        assertTrue(screens[3], screens[3].contains("row_content HorizontalGridView desc \"Search results\" (0 items)"));
    }

    @Test
    public void globalSearchListsEachLibrarysMatches() throws Exception {
        String out = TvStartTest.tv("5654", TvStartTest.login("5654", "admin", "admin-pass",
                "key DPAD_UP", "wait", "click title_orb", "wait", "key DPAD_RIGHT", "type lb_search_text_editor harbor",
                "key ENTER", "wait", "screen"));
        String results = out.substring(out.lastIndexOf("> screen"));
        assertTrue(results, results.contains("activity com.zalvono.dsvideo.ui.SearchGlobalActivity"));
        // There must be two rows in this order: Movies holding "The Quiet Harbor", then TV Shows
        // holding "Harbor Lights".
        assertTrue(results, results.matches("(?s).*container_list VerticalGridView \\(2 items\\)"
                + ".*row_header RowHeaderView \"Movies\".*\"The Quiet Harbor\""
                + ".*row_header RowHeaderView \"TV Shows\".*\"Harbor Lights\".*"));
    }
}
