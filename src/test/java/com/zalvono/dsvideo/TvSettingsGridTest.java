/*
 * Clicks each Settings card in turn after login and checks that the output shows the matching
 * activity started, with back returning before the next click.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The browse screen's Settings page (SettingsGirdFragment) opens the login information, the
 * video settings and the subtitle settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvSettingsGridTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void cardsOpenTheirSettings() throws Exception {
        String out = TvStartTest.tv("5828", TvStartTest.login("5828", "admin", "admin-pass", "key DPAD_UP", "wait",
                "click \"Login information\"", "wait", "back", "wait", "click \"Video\"", "wait", "back", "wait",
                "click \"Subtitles\"", "wait", "back"));
        // Each click must be followed on the very next line by its "(started ...)" note, and the
        // three pairs must appear in this order.
        assertTrue(out, out.matches("(?s).*> click \"Login information\"\n\\(started .ui.LoginInfoActivity\\)"
                + ".*> click \"Video\"\n\\(started .ui.VideoSettingsActivity\\)"
                + ".*> click \"Subtitles\"\n\\(started .ui.SubtitleSettingsActivity\\).*"));
    }
}
