/*
 * Logs in through TvStartTest.tv and walks the browse screen with key presses, reading the dumps
 * of the split output by index. The header list is read while Home is shown, so one dump checks
 * both the header labels and Home's rows. Hidden libraries are checked as absent from the whole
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
 * The browse screen after login. Its headers are Settings, Home, Collections and the
 * server's visible libraries (WCM getLibraryList); Home shows one row per library that holds
 * videos (WCM getHomePageLibraries), newest first (getHomePageVideos); Settings shows its cards and
 * the search orb opens the global search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvMainScreenTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void headersOpenTheirPages() throws Exception {
        // Six downs reach the lower headers for dump 3. Seven ups, one more than the downs, end on
        // the Settings page for dump 4, and the title orb then opens search for dump 5.
        String out = TvStartTest.tv("5505", TvStartTest.login("5505", "admin", "admin-pass", "screen",
                "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN",
                "wait", "screen", "key DPAD_UP", "key DPAD_UP", "key DPAD_UP", "key DPAD_UP", "key DPAD_UP",
                "key DPAD_UP", "key DPAD_UP", "wait", "screen", "click title_orb", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        String headers = screens[2];
        // The eight items are the six labels checked below plus "TV Recordings" and "Concerts",
        // which are checked in dump 3 after moving down.
        assertTrue(headers, headers.contains("browse_headers VerticalGridView desc \"Navigation menu\" (8 items)"));
        for (String header : new String[] {"Settings", "Home", "Collections", "Movies", "TV Shows", "Home Videos"}) {
            assertTrue(header, headers.contains("header_label TextView \"" + header + "\"\n"));
        }
        assertTrue(headers, headers.contains("row_header RowHeaderView \"Movies\""));             // Home's page
        assertTrue(screens[3], screens[3].contains("header_label TextView \"TV Recordings\"\n"));
        assertTrue(screens[3], screens[3].contains("header_label TextView \"Concerts\"\n"));
        // This is checked on the whole output, so the hidden library may not appear on any page
        // visited.
        assertFalse(out, out.contains("Archive"));                                                // hidden library
        assertTrue(screens[4], screens[4].contains("browse_title_group TitleView\n                title_text TextView \"Settings\""));
        for (String card : new String[] {"Login information", "Video", "Subtitles"}) {
            assertTrue(card, screens[4].contains("title_text TextView \"" + card + "\"\n"));
        }
        assertTrue(screens[5], screens[5].startsWith("activity com.zalvono.dsvideo.ui.SearchGlobalActivity "));
    }

    @Test
    public void homeRowsShowEachLibrarysNewestVideos() throws Exception {
        // Right moves focus into Home's rows, and four downs move down the rows so dump 3 shows
        // the lower ones.
        String out = TvStartTest.tv("5506", TvStartTest.login("5506", "admin", "admin-pass", "screen",
                "key DPAD_RIGHT", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        String top = screens[2];
        assertTrue(top, top.contains("container_list VerticalGridView (5 items)"));
        // The title text must be two digits, a colon and two digits, such as "09:41", so the check
        // does not depend on the current time.
        assertTrue(top, top.matches("(?s).*title_view CustomTitleView\n *title_text TextView \"\\d\\d:\\d\\d\".*"));
        // The regex keeps order: "Copper Sky" must come before "The Quiet Harbor" in the Movies
        // row.
        assertTrue(top, top.matches("(?s).*row_header RowHeaderView \"Movies\"\n *row_content HorizontalGridView "
                + "desc \"Movies\" \\(2 items\\).*\"Copper Sky\".*\"The Quiet Harbor\".*"));
        assertTrue(top, top.contains("row_content HorizontalGridView desc \"TV Shows\" (1 items)"));
        String bottom = screens[3];
        assertTrue(bottom, bottom.contains("row_content HorizontalGridView desc \"TV Recordings\" (3 items)"));
        assertTrue(bottom, bottom.matches("(?s).*\"Concerts\" \\(1 items\\).*\"Live at the Old Mill\".*"));
        assertFalse(out, out.contains("Old Tapes"));                                              // hidden library
    }
}
