package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A video under parental control asks for the PIN (ParentalControlDialogFragment) when the
 * server refuses its stream; a wrong PIN is refused and asked again, the right one plays it. With
 * the third-party player chosen in the video settings, Play hands the stream's address to the
 * device's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class})
public class TvParentalControlTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOnePlays() throws Exception {
        String out = TvStartTest.tv("5830", TvStartTest.login("5830", "admin", "admin-pass", "key DPAD_RIGHT",
                "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER", "wait",  // Concerts
                "click \"Play\"", "wait", "screen", "type pin_code 1111", "click \"OK\"", "wait", "screen",
                "type pin_code 2468", "click \"OK\"", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].contains("lb_details_description_title ResizingTextView \"Live at the Old Mill\""));
        assertTrue(screens[2], screens[2].contains("dialog AlertDialog (ParentalControlDialogFragment) message \"Enter the parental control PIN code.\""));
        assertTrue(screens[3], screens[3].contains("dialog AlertDialog (ParentalControlDialogFragment) message \"The parental control PIN code is incorrect.\""));
        // the right PIN: played to the end of the stand-in's sample, the position kept
        assertTrue(out, out.contains("type pin_code 2468\n> click \"OK\"\n> wait\n(finished .ui.PlaybackOverlayActivity)"));
        assertEquals(1, TvPlaybackTest.position("1003"));
    }

    @Test
    public void thirdPartyPlayerGetsTheStream() throws Exception {
        String out = TvStartTest.tv("5831", TvStartTest.login("5831", "admin", "admin-pass", "key DPAD_UP", "wait",
                "click \"Video\"", "wait", "click \"Always play in a third-party player\"", "wait", "click \"On\"", "wait",
                "back", "wait", "key DPAD_DOWN", "wait", "key DPAD_RIGHT", "key DPAD_RIGHT", "key DPAD_CENTER", "wait",
                "click \"Play\"", "wait", "screen", "click \"Play\"", "wait", "back", "wait", "screen"));   // The Quiet Harbor
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].contains("message \"A third-party player plays more formats. Install one from the store?\""));
        assertTrue(out, out.matches("(?s).*\\(outside the app: Intent \\{ act=android.intent.action.VIEW [^\n]*\\} "
                + "http://127.0.0.1:5831/webapi/entry.cgi\\?api=SYNO.VideoStation.Streaming&version=1&method=stream&id=\\w+"
                + "&format=raw&_sid=\\w+\\)\n\\(the player starts at 0 ms and read 12972 bytes of video/mp2t\\).*"));
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.ui.VideoDetailsActivity"));
    }
}
