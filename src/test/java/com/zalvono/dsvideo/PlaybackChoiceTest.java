package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The subtitle and the audio track of a video played on a server device, chosen on the
 * control screen: a subtitle searched for and downloaded, another audio track; the device plays
 * with them, and the choice saved on the server is what the next play of the video plays with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackChoiceTest {

    @Test
    public void chosenSubtitleAndAudioTrackAreSavedAndPlayedNextTime() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5972", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "menu menu_select_player", "click \"Bedroom Box\"", "wait",
                "type input 1234", "click \"OK\"", "wait 1", "back", "click play", "wait 2",
                "menu playback_profile", "click \"Subtitles\"", "wait 1", "click \"Search subtitles\"", "wait 1", "screen",
                "click \"[Open Titles - fre]The Quiet Harbor (2019).fre.srt\"", "click \"OK\"", "wait 2",
                "menu playback_profile", "click \"Audio track\"", "screen", "select list 1", "click \"OK\"", "wait 2",
                "menu playback_profile", "click \"Subtitles\"", "wait 1", "screen", "back", "back", "wait 1",
                "click play", "wait 2", "menu playback_profile", "screen");
        String search = LibraryBrowseTest.screen(out, 0);                  // the server's subtitle, then the offered one
        assertTrue(search, search.contains("title AppCompatCheckedTextView \"eng\" [ ]\n"
                + "    title AppCompatCheckedTextView \"[Open Titles - fre]The Quiet Harbor (2019).fre.srt\" [ ]"));
        String tracks = LibraryBrowseTest.screen(out, 1);
        assertTrue(tracks, tracks.contains("title AppCompatCheckedTextView \"Track 2:fre (aac)\" [ ]"));
        String subtitles = LibraryBrowseTest.screen(out, 2);                 // downloaded: now one of the file's
        assertTrue(subtitles, subtitles.contains("title AppCompatCheckedTextView \"fre\" [x]"));

        String next = LibraryBrowseTest.screen(out, 3);                      // played again from the video's page
        assertTrue(next, next.contains("title AppCompatTextView \"Audio track\"\n    subtitle AppCompatTextView \"Track 2:fre (aac)\""));
        assertTrue(next, next.contains("title AppCompatTextView \"Subtitles\"\n    subtitle AppCompatTextView \"fre\""));
    }

    @Before
    public void startDisconnected() {
        RemotePlayTest.disconnect(); // what another test left
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
        RemotePlayTest.disconnect();
    }
}
