/*
 * Logs in on the TV app and opens the filter from a library's orb. It picks Genre and checks
 * Drama, goes back to the type list, then presses OK. The FilterActivity screens and the resulting
 * video grid are checked in the host's printed output.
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
 * A library's filter orb (FilterActivity): the filter types, a type's values from the
 * server's metadata, a value checked and shown on its type, then OK lists the videos that the
 * filter matches (FilterVideosActivity, VideoFilterLoader).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvFilterTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void filterListsTheMatchingVideos() throws Exception {
        String out = TvStartTest.tv("5655", TvStartTest.login("5655", "admin", "admin-pass",
                "key DPAD_DOWN", "key DPAD_DOWN", "wait", "click orb_filter", "wait", "click \"Genre\"", "wait",
                "click \"Drama\"", "wait", "screen", "back", "wait", "screen", "click ok", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.ui.FilterActivity"));
        // Each check mark is printed on the line before its value's name. Here "[x]" precedes
        // Drama and "[ ]" precedes the other two values, so only Drama is checked.
        assertTrue(screens[2], screens[2].matches("(?s).*guidance_title TextView \"Genre\".*\\(3 items\\)"
                + ".*\\[ \\]\n.*\"Adventure\".*\\[x\\]\n.*\"Drama\".*\\[ \\]\n.*\"Science Fiction\".*"));
        // Back on the type list, the Genre action carries "Drama" as its description on the next
        // line.
        assertTrue(screens[3], screens[3].matches("(?s).*\"Genre\"\n *guidedactions_item_description \\S+ \"Drama\".*"));
        String videos = screens[4];
        assertTrue(videos, videos.startsWith("activity com.zalvono.dsvideo.ui.FilterVideosActivity"));
        // One video matches the Drama filter, and Copper Sky, which is not a drama, is absent.
        assertTrue(videos, videos.contains("browse_grid VerticalGridView (1 items)"));
        assertTrue(videos, videos.contains("\"The Quiet Harbor\""));
        assertFalse(videos, videos.contains("Copper Sky"));
    }
}
