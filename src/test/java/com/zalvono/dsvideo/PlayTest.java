/*
 * Drives playback through LibraryBrowseTest.afterLogin and reads each player start in the host
 * output with the PLAYED pattern: group 1 is the stream address, group 2 its format, group 3 the
 * start offset in ms and group 4 what the player read. Every find continues after the previous
 * match, so successive finds follow the order the commands played videos in. fetch asks the server
 * for a stream address again, showing whether it is still open. System properties set for one host
 * run are cleared in finally blocks so they cannot reach later tests.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playing on the device, as the host run drives it after a login: the stream the server
 * opens goes to the device's player (which reads it) from the start or from where the user
 * stopped, and is closed when the player is; the parental PIN, the codec pack and the older
 * streaming API.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /** The player's start: the stream address and its format, then what the player read. */
    private static final Pattern PLAYED = Pattern.compile("\\(outside the app: Intent \\{ act=android.intent.action.VIEW"
            + " [^\\n]* typ=video/\\* \\(has extras\\) \\} (http://127\\.0\\.0\\.1:\\d+/webapi/entry\\.cgi\\?api=SYNO\\.VideoStation"
            + "\\.Streaming&version=1&method=stream&id=\\w+&format=(\\w+)&_sid=\\w+)\\)\n"
            + "\\(the player starts at (\\d+) ms and read [1-9]\\d* bytes of ([^)]*)\\)");

    @Test
    public void streamPlaysFromWhereTheUserStoppedAndClosesAfter() throws Exception {
        // Two plays in one run: the movie from its own page, then an episode of Harbor Lights
        // through the shortcut, answered Yes at the resume question.
        String out = LibraryBrowseTest.afterLogin("5570", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "click play", "wait", "back", "wait", "click \"Navigate up\"", "wait",
                "menu home", "wait", "click \"TV Shows\"", "wait", "click \"All\"", "wait", "click \"Harbor Lights\"", "wait",
                "click \"Episodes\"", "wait", "click shortcut", "click \"Play\"", "wait", "screen", "click \"Yes\"", "wait");
        Matcher played = PLAYED.matcher(out);
        assertTrue(out, played.find());
        assertEquals("hls", played.group(2));
        // The movie starts at 0 ms, from the start.
        assertEquals("0", played.group(3));
        assertEquals("a playlist of video/mp2t", played.group(4));
        // The output must show the player closed directly after the back command that followed the
        // play.
        assertTrue(out, out.contains("> back\n(the player is closed)"));
        // Asking for the first play's address again after the player closed gets a failure answer,
        // so the stream is no longer open.
        assertTrue(fetch(played.group(1)), fetch(played.group(1)).startsWith("{\"success\":false"));  // closed

        // Screen 0 is the resume question, taken before Yes is clicked.
        assertTrue(out, LibraryBrowseTest.screen(out, 0).contains("message \"Resume from where you stopped?\""));
        // This second find moves past the movie's match to the episode's start.
        assertTrue(out, played.find());
        assertEquals("600000", played.group(3));                                // the episode's 600 s
    }

    @Test
    public void wrongPinIsRefusedAndOnlyTranscodingNeedsTheCodecPack() throws Exception {
        // One run covers the wrong PIN 1111 then the right 2468 on the concert, Copper Sky played
        // with No and its codec message, then the setting "Convert on the server" clicked and
        // Copper Sky played again.
        String out = LibraryBrowseTest.afterLogin("5571", "click \"Concerts\"", "wait", "click \"All\"", "wait",
                "click \"Live at the Old Mill\"", "wait", "click play", "wait", "screen", "type android:edit 1111",
                "click \"OK\"", "wait", "screen", "type android:edit 2468", "click \"OK\"", "wait", "back", "wait",
                "click \"Navigate up\"", "wait", "menu home", "wait", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"Copper Sky\"", "wait", "click play", "wait", "click \"No\"", "wait", "screen", "click \"OK\"",
                "click \"Navigate up\"", "wait", "menu home", "wait", "click \"Settings\"", "wait",
                "click \"Convert on the server\"", "back", "wait", "click \"Copper Sky\"", "wait", "click play", "wait",
                "click \"No\"", "wait");
        assertTrue(out, LibraryBrowseTest.screen(out, 0).contains("message \"This video is restricted. Enter the PIN code to play it.\""));
        String wrong = LibraryBrowseTest.screen(out, 1);
        assertTrue(wrong, wrong.contains("message \"The PIN code is incorrect.\""));
        // No player start appears on the screen after the wrong PIN.
        assertFalse(wrong, wrong.contains("outside the app"));
        Matcher played = PLAYED.matcher(out);
        assertTrue(out, played.find());                                         // the right PIN
        // The text before the first match holds the right PIN typed, so that play came after 2468
        // and not after 1111.
        assertTrue(out, out.substring(0, played.start()).contains("> type android:edit 2468\n"));

        String codec = LibraryBrowseTest.screen(out, 2);                          // HEVC, not in the pack
        assertTrue(codec, codec.contains("message \"A codec needed to play this video is missing on the server."));
        // The next find is Copper Sky's second play, after the setting was clicked.
        assertTrue(out, played.find());                                         // not transcoded: no pack needed
        assertEquals("raw", played.group(2));
        // A raw stream is a single video/mp2t file, not a playlist as with hls.
        assertEquals("video/mp2t", played.group(4));
    }

    @Test
    public void serverWithoutTheNewerStreamingApiOpensThroughTheOlderOne() throws Exception {
        // The property changes what the server reports about its APIs for this one run; finally
        // clears it even if the run throws.
        System.setProperty("host.server.api", "SYNO.VideoStation2.ParentalControl=0");
        String out;
        try {
            out = LibraryBrowseTest.afterLogin("5572", "click \"Movies\"", "wait", "click \"All\"", "wait",
                    "click \"The Quiet Harbor\"", "wait", "click play", "wait");
        } finally {
            System.clearProperty("host.server.api");
        }
        Matcher played = PLAYED.matcher(out);
        assertTrue(out, played.find());
        // Even through the older API the stream still opens as hls.
        assertEquals("hls", played.group(2));
    }

    /**
     * Runs after each test whatever its outcome, so the logins kept here do not reach other tests.
     */
    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    /**
     * Opens the address and returns its whole body as UTF-8; try-with-resources closes the stream.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
