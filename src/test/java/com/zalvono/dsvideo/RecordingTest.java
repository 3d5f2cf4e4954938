/*
 * Logs in through LibraryBrowseTest.afterLogin, drives the TV recordings screens with one command
 * script, and reads the whole transcript back as numbered snapshots with LibraryBrowseTest.screen.
 * StartTest.forgetLogins runs after the test.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TV recordings, as the host run drives it: the recordings grouped by channel and by program,
 * a group's recordings, and back to the groups.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recordingsByChannelAndByProgram() throws Exception {
        // The three screen steps become snapshots 0, 1 and 2 below, and back returns to the groups
        // before the By program tab is picked.
        String out = LibraryBrowseTest.afterLogin("5303", "click \"TV Recordings\"", "wait", "click \"By channel\"",
                "wait", "screen", "click \"Channel One\"", "wait", "screen", "back", "wait", "click \"By program\"", "wait",
                "click \"Nature Hour\"", "wait", "screen");
        String channels = LibraryBrowseTest.screen(out, 0);
        for (String tab : new String[] {"All", "Recently watched", "By channel", "By program"}) {
            assertTrue(tab, channels.contains("TabView \"" + tab + "\""));
        }
        // The pager position is part of the dump, so this pins which tab is showing.
        assertTrue(channels, channels.contains("(page 2 of 4)"));
        assertTrue(channels, channels.contains("title AppCompatTextView \"Channel One\""));
        assertTrue(channels, channels.contains("title AppCompatTextView \"Channel Two\""));

        String channelOne = LibraryBrowseTest.screen(out, 1);
        // Requiring the image button on the next dump line ties the name to the heading, so a list
        // row with that name alone would not pass.
        assertTrue(channelOne, channelOne.contains("AppCompatTextView \"Channel One\"\n      - AppCompatImageButton"));
        String list = channelOne.split("recycler_view RecyclerView")[1];            // the shown page comes first
        assertTrue(list, list.startsWith(" (2 items)") && list.contains("\"Evening News\""));
        // The check spans everything after the first list header, so the program must appear
        // nowhere after it.
        assertFalse(list, list.contains("Nature Hour"));

        String program = LibraryBrowseTest.screen(out, 2);
        assertTrue(program, program.contains("AppCompatTextView \"Nature Hour\"\n      - AppCompatImageButton"));
        assertTrue(program, program.contains("(page 3 of 4)"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
