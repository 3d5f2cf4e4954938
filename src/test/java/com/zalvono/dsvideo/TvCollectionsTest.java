/*
 * Logs in on the TV app, moves to the Collections header, opens one collection, goes back, and
 * opens another. Each printed screen is then checked with a regular expression over the host's
 * output.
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
 * The Collections header (CollectionGirdFragment): the user's collections with their
 * built-in names, a collection's videos of every type, back to the collections, and a smart
 * collection holding what its filter matches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvCollectionsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void collectionsOpenTheirVideos() throws Exception {
        String out = TvStartTest.tv("5652", TvStartTest.login("5652", "admin", "admin-pass",
                "key DPAD_DOWN", "wait", "screen", "select browse_grid 3", "wait", "screen", "back", "wait", "screen",
                "select browse_grid 0", "wait", "screen"));
        // The four screens of this script sit at indexes 2 to 5: index 0 is the text before the
        // first marker, and one earlier screen comes before them.
        String[] screens = out.split("> screen\n");
        // (?s) lets .* span lines, so the pattern fixes the order of the four names after the "(4
        // items)" count.
        assertTrue(screens[2], screens[2].matches("(?s).*tv_title TextView \"Collections\".*\\(4 items\\)"
                + ".*\"Dramas\".*\"Favorites\".*\"Watch list\".*\"Weekend\".*"));
        assertTrue(screens[3], screens[3].matches("(?s).*tv_title TextView \"Weekend\".*\\(4 items\\)"
                + ".*\"Beach Day\".*\"Copper Sky\".*\"Evening News\".*\"The Quiet Harbor\".*"));
        assertTrue(screens[4], screens[4].contains("tv_title TextView \"Collections\""));
        assertTrue(screens[5], screens[5].matches("(?s).*tv_title TextView \"Dramas\".*\\(1 items\\).*\"The Quiet Harbor\".*"));
        // The grid shows only the Dramas collection's item, not the Weekend items seen before.
        assertFalse(screens[5], screens[5].contains("Copper Sky"));
    }
}
