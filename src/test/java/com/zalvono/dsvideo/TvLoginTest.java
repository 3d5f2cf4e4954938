/*
 * Drives the TV login flow through scripted TvStartTest.tv runs and checks the text dumps they
 * print. In each run's output, every "screen" command leaves a dump after a "> screen" marker.
 * Splitting on that marker therefore puts the nth dump at index n, with whatever came before the
 * first dump at index 0. Each test uses its own port. A second run on the same port within one
 * test continues from what the first run left, which the remember-me test relies on.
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
 * The TV login screen against the stand-in server. The login settings step turns HTTPS on
 * (login_setting_pref); the self-signed server then brings the certificate prompt, and accepting
 * it logs in. Refused logins show what LoginHelper shows for each case.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvLoginTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void httpsSettingThenCertificatePromptThenLogin() throws Exception {
        // The property applies to the whole JVM, so it is set before the run starts. It is cleared
        // in the finally block even when the run throws, so it cannot reach later tests.
        System.setProperty("host.https", "true");
        String out;
        try {
            // Four screen commands give four dumps. The first is the HTTPS step, after two centre
            // presses, and the second is the settings list, after OK. The third is the certificate
            // prompt after logging in, and the fourth is the page reached after accepting it.
            out = TvStartTest.tv("5501", "click login", "click settings", "wait", "key DPAD_CENTER", "wait",
                    "key DPAD_CENTER", "wait", "screen", "click \"OK\"", "wait", "screen", "back",
                    "type address 127.0.0.1:5501", "type account admin", "type password admin-pass",
                    "click login", "wait", "screen", "click \"OK\"", "wait", "screen");
        } finally {
            System.clearProperty("host.https");
        }
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("guidance_title TextView \"HTTPS\""));
        assertTrue(screens[1], screens[1].contains("message \"HTTPS is on."));
        assertTrue(screens[2], screens[2].contains("guidance_title TextView \"Login settings\""));
        // (?s) lets .* cross line breaks. The "HTTPS" label must be followed on the very next
        // line, after any indentation, by the description "On", so an "On" elsewhere does not
        // count.
        assertTrue(screens[2], screens[2].matches("(?s).*\"HTTPS\"\n *guidedactions_item_description GuidedActionEditText \"On\".*"));
        assertTrue(screens[3], screens[3].contains("activity com.zalvono.dsvideo.ui.LoginActivity "));
        assertTrue(screens[3], screens[3].contains("title \"The server certificate has changed\""));
        // The newline right after the class name rules out any suffix, such as the "(over ...)"
        // seen on other dumps.
        assertTrue(screens[4], screens[4].startsWith("activity com.zalvono.dsvideo.ui.MainActivity\n"));
    }

    @Test
    public void rememberMeOffKeepsNoHistory() throws Exception {
        String out = TvStartTest.tv("5507", "click login", "click settings", "wait", "key DPAD_DOWN",
                "key DPAD_CENTER", "wait", "key DPAD_DOWN", "key DPAD_CENTER", "wait", "screen", "back",
                "type address 127.0.0.1:5507", "type account admin", "type password admin-pass",
                "click login", "wait", "screen");
        // Taking the text from the first marker up to the last keeps only the settings dump and
        // leaves out the page reached after login.
        String settings = out.substring(out.indexOf("> screen"), out.lastIndexOf("> screen"));
        assertTrue(settings, settings.matches("(?s).*\"Remember me\"\n *guidedactions_item_description GuidedActionEditText \"Off\".*"));
        assertTrue(out, out.substring(out.lastIndexOf("> screen")).contains("activity com.zalvono.dsvideo.ui.MainActivity\n"));

        // This is a new run on the same port with no login commands, and the zero-item list shows
        // that no history was kept.
        String next = TvStartTest.tv("5507", "wait", "click history", "wait", "screen");
        assertTrue(next, next.contains("activity com.zalvono.dsvideo.ui.HistoryActivity (over .ui.WelcomeActivity)"));
        assertTrue(next, next.contains("guidedactions_list VerticalGridView (0 items)"));
    }

    @Test
    public void emptyAddressWrongPasswordNoRightAndOtpAreHandled() throws Exception {
        // Six screen commands capture, in order: the empty address, a wrong password, a refused
        // account, the code prompt, a wrong code, and the page after the right code. Each "OK"
        // dismisses a message before the next attempt.
        String out = TvStartTest.tv("5502", "click login", "click login", "screen", "click \"OK\"",
                "type address 127.0.0.1:5502", "type account admin", "type password wrong", "click login", "wait",
                "screen", "click \"OK\"",
                "type account blocked", "type password blocked-pass", "click login", "wait", "screen", "click \"OK\"",
                "type account otpuser", "type password otp-pass", "click login", "wait", "screen",
                "type otp 000000", "click \"OK\"", "wait", "screen",
                "type otp 246810", "click \"OK\"", "wait", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("message \"The server address is not valid.\""));
        assertTrue(screens[2], screens[2].contains("message \"The account or password is incorrect.\""));
        assertTrue(screens[3], screens[3].contains("message \"You do not have permission to use the video service.\""));
        assertTrue(screens[4], screens[4].contains("title \"Enter the verification code\""));
        assertTrue(screens[5], screens[5].contains("title \"The verification code is incorrect. Please try again.\""));
        // Dumps 1 to 5 must all still be on LoginActivity, so no refused attempt, including the
        // wrong code, gets past the login screen.
        for (int i = 1; i <= 5; i++) {
            assertTrue(screens[i], screens[i].startsWith("activity com.zalvono.dsvideo.ui.LoginActivity "));
        }
        assertTrue(screens[6], screens[6].startsWith("activity com.zalvono.dsvideo.ui.MainActivity\n"));
    }
}
