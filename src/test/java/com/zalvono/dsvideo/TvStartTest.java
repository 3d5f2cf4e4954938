package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The TV app's start (LEANBACK_LAUNCHER), as the host run drives it: the welcome screen offers
 * login and history; after a login the next start logs in by itself (WCM login with the session
 * test) and goes straight to the browse screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvStartTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void welcomeThenNextStartLogsInByItself() throws Exception {
        String first = tv("5500", login("5500", "admin", "admin-pass", "screen"));
        String welcome = first.substring(first.indexOf("> screen"), first.indexOf("> click"));
        assertTrue(welcome, welcome.contains("activity com.zalvono.dsvideo.ui.WelcomeActivity\n"));
        assertTrue(welcome, welcome.contains("login CustomButton \"Log in\""));
        assertTrue(welcome, welcome.contains("history CustomButton \"Login history\""));
        String main = first.substring(first.lastIndexOf("> screen"));
        assertTrue(main, main.contains("activity com.zalvono.dsvideo.ui.MainActivity\n"));

        String second = tv("5500", "wait", "screen");
        assertTrue(second, second.contains("(finished .ui.WelcomeActivity)"));
        String next = second.substring(second.lastIndexOf("> screen"));
        assertTrue(next, next.contains("activity com.zalvono.dsvideo.ui.MainActivity\n"));
        assertFalse(next, next.contains("dialog "));
    }

    /** Runs the TV app (LEANBACK_LAUNCHER) with these host-run commands; see StartTest.host. */
    static String tv(String server, String... commands) throws Exception {
        System.setProperty("host.program", "tv");
        try {
            return StartTest.host(server, commands);
        } finally {
            System.clearProperty("host.program");
        }
    }

    /**
     * "screen" on the welcome screen, then its login button and the typed login, then the
     * commands that follow.
     */
    static String[] login(String port, String account, String password, String... then) {
        List<String> commands = new ArrayList<>(Arrays.asList("screen", "click login",
                "type address 127.0.0.1:" + port, "type account " + account, "type password " + password,
                "click login", "wait"));
        commands.addAll(Arrays.asList(then));
        return commands.toArray(new String[0]);
    }
}
