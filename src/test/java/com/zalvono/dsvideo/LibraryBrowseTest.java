package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A library's pages after login, as the host run drives it: the tabs the code builds for the
 * server's API versions, the recently added and recently watched lists from the server's state, a
 * sort choice that changes the server's order, and a second library holding only its own videos.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    @Test
    public void libraryTabsListTheServersVideosInTheChosenOrder() throws Exception {
        String out = afterLogin("5300", "click \"Movies\"", "wait", "screen",
                "click \"All\"", "wait", "menu menu_sort_options", "click sort_name", "click sort_desc", "click ok",
                "wait", "screen", "menu home", "wait", "click \"Concerts\"", "wait", "click \"All\"", "wait", "screen");
        String movies = screen(out, 0);
        for (String tab : new String[] {"All", "Folders", "Recently added", "Recently watched", "Recently released"}) {
            assertTrue(tab, movies.contains("TabView \"" + tab + "\""));
        }
        assertTrue(movies, movies.contains("(page 2 of 5)"));
        // the shown page (recently added) comes first: newest first; then recently watched: the watched one only
        String[] pages = movies.split("recycler_view RecyclerView");
        assertTrue(movies, pages[1].indexOf("Copper Sky") < pages[1].indexOf("The Quiet Harbor"));
        assertTrue(movies, pages[3].startsWith(" (1 items)") && pages[3].contains("Copper Sky"));

        String sorted = screen(out, 1);
        assertTrue(sorted, sorted.contains("(page 0 of 5)"));
        assertTrue(sorted, sorted.indexOf("The Quiet Harbor") < sorted.indexOf("Copper Sky"));

        String concerts = screen(out, 2);
        assertTrue(concerts, concerts.contains("\"Live at the Old Mill\""));
        assertFalse(concerts, concerts.contains("Copper Sky"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    /**
     * Starts the app, logs in as admin on the stand-in server at this port, opens the drawer and
     * runs the commands; returns what the host printed.
     */
    static String afterLogin(String port, String... commands) throws Exception {
        List<String> all = new ArrayList<>(List.of("click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:" + port, "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "menu home", "wait"));
        all.addAll(List.of(commands));
        return StartTest.host(port, all.toArray(new String[0]));
    }

    /** What the n-th (from 0) "screen" command printed. */
    static String screen(String out, int n) {
        String part = out.split("\n> screen\n")[n + 1];
        return part.contains("\n> ") ? part.substring(0, part.indexOf("\n> ")) : part;
    }
}
