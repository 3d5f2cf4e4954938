/*
 * Checks logging out from the TV settings page and what later starts do, using TvStartTest.tv runs
 * whose login commands come from TvStartTest.login. A second run on the same port within one test
 * starts where the first left off. Once logged out, it must stay on the welcome screen, and the
 * history list can log back in.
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
 * The settings page's login information (WCM getLoginData) and log out (WCM logout),
 * which goes back to the welcome screen with auto-login off; the next start stays there, and the
 * login history logs in again from the saved record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvLogoutTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void loginInfoThenLogoutBackToWelcome() throws Exception {
        // The commands after the password go to login, and login's result is the command list
        // passed to tv. The two screen commands written here are checked as screens[2] and
        // screens[3].
        String out = TvStartTest.tv("5503", TvStartTest.login("5503", "admin", "admin-pass", "key DPAD_UP", "wait",
                "key DPAD_RIGHT", "key DPAD_CENTER", "wait", "screen", "click \"Do you want to log out?\"", "wait",
                "click \"Yes\"", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.ui.LoginInfoActivity (over .ui.MainActivity)"));
        assertTrue(screens[2], screens[2].contains("\"Version\"\n") && screens[2].contains("\"1.0-001\"\n"));
        assertTrue(screens[2], screens[2].contains("\"Server\"\n") && screens[2].contains("\"127.0.0.1:5503\"\n"));
        assertTrue(screens[2], screens[2].contains("\"Account\"\n") && screens[2].contains("\"admin\"\n"));
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.ui.WelcomeActivity\n"));

        // This run has only a wait and a dump. If it went on to log in by itself, MainActivity
        // would appear somewhere in this output, which the check below rules out.
        String next = TvStartTest.tv("5503", "wait", "screen");
        String welcome = next.substring(next.lastIndexOf("> screen"));
        assertTrue(welcome, welcome.contains("activity com.zalvono.dsvideo.ui.WelcomeActivity\n"));
        assertFalse(next, next.contains("MainActivity"));
    }

    @Test
    public void historyListsSavedLoginAndLogsIn() throws Exception {
        // This run's output is dropped. It only leaves a saved login and a logged-out state for
        // the next run on the same port.
        TvStartTest.tv("5504", TvStartTest.login("5504", "viewer", "viewer-pass", "key DPAD_UP", "wait",
                "key DPAD_RIGHT", "key DPAD_CENTER", "wait", "click \"Do you want to log out?\"", "wait",
                "click \"Yes\"", "wait"));
        // The first centre press opens the top history entry, and the second picks its "Log in"
        // action.
        String out = TvStartTest.tv("5504", "click history", "wait", "screen", "key DPAD_CENTER", "wait", "screen",
                "key DPAD_CENTER", "wait", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].startsWith("activity com.zalvono.dsvideo.ui.HistoryActivity "));
        assertTrue(screens[1], screens[1].contains("GuidedActionEditText \"127.0.0.1:5504\"\n"));
        assertTrue(screens[1], screens[1].contains("GuidedActionEditText \"viewer********\"\n"));
        assertTrue(screens[2], screens[2].contains("guidance_title TextView \"127.0.0.1:5504\""));
        assertTrue(screens[2], screens[2].contains("GuidedActionEditText \"Log in\"\n"));
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.ui.MainActivity\n"));
    }
}
