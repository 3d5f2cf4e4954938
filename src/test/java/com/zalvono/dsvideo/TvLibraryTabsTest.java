/*
 * Runs the TV app twice on one port. The first run logs in, opens the Movies library's tabs, lists
 * a tab's videos, enters two folder levels and backs out. The second run reaches the TV Recordings
 * library and checks its tabs, one channel's recordings, and the channel list after going back.
 * Each run's output is split into screens and checked by text or regular expression.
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
 * A library header opens its tabs (TabContainerFragment): the tabs of the library's type, a
 * tab's videos from the server's state (VideoGridFragment), folders entered and left (back), and
 * a recording library's channels, a channel's recordings and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvLibraryTabsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void tabsListVideosFoldersAndChannels() throws Exception {
        String out = TvStartTest.tv("5650", TvStartTest.login("5650", "admin", "admin-pass",
                "key DPAD_DOWN", "key DPAD_DOWN", "wait", "screen", "click \"Recently watched\"", "wait", "screen",
                "click \"Folders\"", "wait", "select browse_grid 0", "wait", "select browse_grid 0", "wait", "screen",
                "back", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        String movies = screens[2];
        assertTrue(movies, movies.contains("tv_title TextView \"Movies\""));
        // The tab names must appear in this order, followed by a two-item grid.
        assertTrue(movies, movies.matches("(?s).*\"Recently added\".*\"Recently watched\".*\"Recently released\".*"
                + "\"All\".*\"Folders\".*browse_grid VerticalGridView \\(2 items\\).*\"Copper Sky\".*\"The Quiet Harbor\".*"));
        // Recently watched holds only Copper Sky.
        assertTrue(screens[3], screens[3].contains("browse_grid VerticalGridView (1 items)"));
        assertTrue(screens[3], screens[3].contains("\"Copper Sky\""));
        // Two select commands go two folder levels deep, where file names with extensions are
        // listed.
        assertTrue(screens[4], screens[4].contains("browse_grid VerticalGridView (2 items)"));
        assertTrue(screens[4], screens[4].contains("\"Copper Sky (2021).mkv\""));
        // After one back, the grid's focused title is the folder one level up.
        assertTrue(screens[5], screens[5].contains("title_text TextView \"movie\"\n"));

        // This second run gives no login commands and starts with a wait. Five DPAD_DOWN presses
        // reach the recordings library header.
        out = TvStartTest.tv("5650", "wait", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN",
                "key DPAD_DOWN", "wait", "screen", "click \"By channel\"", "wait", "select browse_grid 0", "wait",
                "screen", "back", "wait", "screen");
        screens = out.split("> screen\n");
        // Here the first screen is at index 1, since this run prints nothing before its first
        // screen marker.
        assertTrue(screens[1], screens[1].matches("(?s).*tv_title TextView \"TV Recordings\".*\"Recently watched\".*"
                + "\"All\".*\"By channel\".*\"By program\".*"));
        // A recording library has no Folders tab.
        assertFalse(screens[1], screens[1].contains("\"Folders\""));
        assertTrue(screens[2], screens[2].contains("browse_grid VerticalGridView (2 items)"));
        // The channel opened shows its own two recordings and none from another channel.
        assertFalse(screens[2], screens[2].contains("Nature Hour"));
        assertTrue(screens[3], screens[3].matches("(?s).*\"Channel One\".*\"Channel Two\".*"));
    }
}
