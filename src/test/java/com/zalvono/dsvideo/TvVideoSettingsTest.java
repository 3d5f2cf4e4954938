/*
 * Changes quality and transcoding through the settings screens in one host run, then plays an
 * episode. The test checks the dumps and the host's report of the device player.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings > Video (VideoSettingsActivity): each row shows its saved value and its choice
 * saves another (quality, transcoding); with transcoding off, an episode that the app's player
 * cannot take as it is (mkv) is opened untranscoded and goes to the device's player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class})
public class TvVideoSettingsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void choicesAreShownAndTranscodingOffPlaysTheFileAsItIs() throws Exception {
        String out = TvStartTest.tv("5825", TvStartTest.login("5825", "admin", "admin-pass", "key DPAD_UP", "wait",
                "click \"Video\"", "wait", "screen", "click \"Video quality\"", "wait", "screen", "click \"Medium\"", "wait",
                "click \"Transcoding\"", "wait", "click \"Off\"", "wait", "screen", "back", "wait",
                "key DPAD_DOWN", "wait", "key DPAD_RIGHT", "key DPAD_DOWN", "key DPAD_CENTER", "wait",  // Harbor Lights
                "key DPAD_UP", "key DPAD_UP", "key DPAD_DOWN", "key DPAD_CENTER", "wait",                // its first episode
                "click \"Play\"", "wait", "click \"Play\"", "wait"));
        String[] screens = out.split("> screen\n");
        // Each row's value is on the line right after its title; these are the values before any
        // change.
        assertTrue(screens[2], screens[2].matches("(?s).*\"Transcoding\"\n *[^\n]*\"On\".*\"Video quality\"\n *[^\n]*\"High\""
                + ".*\"Always play in a third-party player\"\n *[^\n]*\"Off\".*"));
        // In the choice list, the check mark comes two lines above its label: High is checked and
        // Medium is not.
        assertTrue(screens[3], screens[3].matches("(?s).*\\[x\\]\n[^\n]*\n[^\n]*\"High\".*\\[ \\]\n[^\n]*\n[^\n]*\"Medium\".*"));
        assertTrue(screens[4], screens[4].matches("(?s).*\"Transcoding\"\n *[^\n]*\"Off\".*\"Video quality\"\n *[^\n]*\"Medium\".*"));
        // The host prints the intent it could not resolve inside the app, then the outside
        // player's report. The player starts at 0 ms because no "position" extra is given, and
        // format=raw is the untranscoded stream. It reads 12972 bytes of video/mp2t as one body,
        // since the type is not a playlist.
        assertTrue(out, out.matches("(?s).*\\(outside the app: Intent \\{ act=android.intent.action.VIEW [^\n]*\\} "
                + "http://127.0.0.1:5825/webapi/entry.cgi\\?api=SYNO.VideoStation.Streaming&version=1&method=stream&id=\\w+"
                + "&format=raw&_sid=\\w+\\)\n\\(the player starts at 0 ms and read 12972 bytes of video/mp2t\\).*"));
    }
}
