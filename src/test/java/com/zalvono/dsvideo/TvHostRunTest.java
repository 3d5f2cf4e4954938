package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host run as a TV user drives it: `restart` closes the app and opens it again in one run
 * (auto-login, and not after a log out); the D-pad moves again after returning from a screen
 * opened with a scene transition, and enters folders with the focus kept in the grid (each
 * DPAD_CENTER followed by `wait`, as a user does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, HostRun.CountedAsyncTask.class})
public class TvHostRunTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void restartLogsInByItselfUntilLogOut() throws Exception {
        String out = TvStartTest.tv("5460", TvStartTest.login("5460", "admin", "admin-pass", "restart", "wait",
                "screen", "key DPAD_UP", "wait", "key DPAD_RIGHT", "key DPAD_CENTER", "wait",
                "click \"Do you want to log out?\"", "wait", "click \"Yes\"", "wait", "restart", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.ui.MainActivity\n"));
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.ui.WelcomeActivity\n"));
    }

    @Test
    public void dpadMovesAfterReturnFromDetailsAndEntersFolders() throws Exception {
        String out = TvStartTest.tv("5461", TvStartTest.login("5461", "admin", "admin-pass", "key DPAD_RIGHT",
                "key DPAD_CENTER", "wait", "back", "wait", "key DPAD_DOWN", "screen", "key DPAD_LEFT", "key DPAD_DOWN",
                "key DPAD_DOWN", "wait", "click \"Folders\"", "wait", "key DPAD_RIGHT", "key DPAD_DOWN", "key DPAD_DOWN",
                "key DPAD_CENTER", "wait", "key DPAD_CENTER", "wait", "key DPAD_CENTER", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(out, out.contains("(finished .ui.VideoDetailsActivity)\n"));
        String focused = screens[2].substring(screens[2].indexOf(" focused\n"));
        assertTrue(screens[2], focused.substring(focused.indexOf("title_text")).startsWith("title_text TextView \"Harbor Lights\""));
        // the second level's file opens, not the search that the tool bar's orb opens
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.ui.VideoDetailsActivity (over .ui.MainActivity)"));
        assertTrue(screens[3], screens[3].contains("title TextView \"Copper Sky\""));
    }
}
