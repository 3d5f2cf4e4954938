/*
 * Runs the TV app once for each test, from login through each script, and splits the printed
 * output into screen dumps. The checks are ordered regular expressions over the dump text, plus
 * one direct server query for the kept audio track.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A home row's card opens the video's details (VideoDetailsActivity): the server's info
 * (WCM getVideoInfo), the actions, the whole summary, the related movies and the cast; watched
 * and unwatched are set on the server, Collections opens the collections screen, and Video
 * picks the file and its audio track (PlayFileSettingActivity), which the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvVideoDetailsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void detailsShowTheVideoItsActionsAndRelatedRows() throws Exception {
        String out = TvStartTest.tv("5800", TvStartTest.login("5800", "admin", "admin-pass",
                "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_CENTER", "wait", "screen",          // The Quiet Harbor
                "click \"Mark as watched\"", "wait", "screen", "click summary", "screen", "back",
                "click \"Collections\"", "wait", "screen", "back", "wait",
                "key DPAD_DOWN", "key DPAD_DOWN", "wait", "screen", "key DPAD_CENTER", "wait", "screen"));
        // The pieces after splitting are as follows: [1] is the welcome screen and [2] is the
        // details. [3] is after marking the video watched and [4] is the summary dialog. [5] is
        // Collections and [6] is the rows reached by the two DPAD_DOWN presses. [7] is the related
        // movie's details.
        String[] screens = out.split("> screen\n");
        String details = screens[2];
        assertTrue(details, details.startsWith("activity com.zalvono.dsvideo.ui.VideoDetailsActivity "));
        // The order inside the regex is checked too: actions first, then the fields in this
        // sequence.
        assertTrue(details, details.matches("(?s).*\"Play\".*\"Video\".*\"Collections\".*\"Mark as watched\".*"
                + "title TextView \"The Quiet Harbor\".*genre TextView \"Drama\".*duration TextView \"1:42:00\""
                + ".*unwatched TextView \"Unwatched\".*summary TextView \"A lighthouse keeper and a stranded sailor.\""
                + ".*cast TextView \"Ana Torres, Ben Holt\".*"));
        assertTrue(screens[3], screens[3].contains("lb_action_button Button \"Mark as unwatched\""));
        // The quotes make this match only the label; "Mark as unwatched" does not contain
        // "Unwatched" with quotes around it.
        assertFalse(screens[3], screens[3].contains("\"Unwatched\""));
        // The host names the dialog's class, then the DialogFragment that shows it, then its title
        // and message.
        assertTrue(screens[4], screens[4].contains("dialog AlertDialog (SummaryDetailDialog) title \"The Quiet Harbor\""
                + " message \"A lighthouse keeper and a stranded sailor.\""));
        assertTrue(screens[5], screens[5].startsWith("activity com.zalvono.dsvideo.ui.CollectionAddActivity "));
        // The host prints [x] or [ ] before each checkable row, so Favorites and Weekend are
        // checked and Watch list is not.
        assertTrue(screens[5], screens[5].matches("(?s).*\\[x\\].*\"Favorites\".*\\[ \\].*\"Watch list\".*\\[x\\].*\"Weekend\".*"));
        String rows = screens[6];
        // The Cast row lists the director first, then the two actors, for three items in all.
        assertTrue(rows, rows.matches("(?s).*\"Related videos\" \\(1 items\\).*\"Copper Sky\".*\"Cast\" \\(3 items\\)"
                + ".*name TextView \"D. Kell\".*name TextView \"Ana Torres\".*name TextView \"Ben Holt\".*"));
        assertTrue(screens[7], screens[7].contains("title TextView \"Copper Sky\""));   // the related movie's details
    }

    @Test
    public void videoSettingPicksTheFileAndItsAudioTrack() throws Exception {
        String out = TvStartTest.tv("5801", TvStartTest.login("5801", "admin", "admin-pass",
                "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_CENTER", "wait", "click \"Video\"", "wait", "screen",
                "click \"The Quiet Harbor (2019).mp4\"", "wait", "screen", "click \"Track 2:fre (aac)\"", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].matches("(?s).*\\[x\\].*\"The Quiet Harbor \\(2019\\).mp4\"\n.*\"1920x1080, 12.7 KB\".*"));
        assertTrue(screens[3], screens[3].matches("(?s).*\\[x\\].*\"Track 1:eng \\(aac\\)\".*\\[ \\].*\"Track 2:fre \\(aac\\)\".*"));
        // After choosing the track, the test is back on the details screen.
        assertTrue(screens[4], screens[4].startsWith("activity com.zalvono.dsvideo.ui.VideoDetailsActivity "));
        // The server keeps the choice as track "2" for video 1001.
        assertEquals("2", WebApiConnectionManager.getInstance().getPlaybackSetting("1001").getAudioTrack());
    }
}
