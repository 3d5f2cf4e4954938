package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in over HTTPS to the self-signed stand-in server, staying logged in: the
 * certificate-fingerprint prompt, accepted, then the OTP code; the next start logs in by itself.
 * That start meets neither the prompt (the fingerprint was stored) nor the OTP dialog (the kept
 * session passes the session test, so no new login is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void httpsPromptThenStayLoggedInLogsInOnNextStart() throws Exception {
        System.setProperty("host.https", "true");
        String first;
        String second;
        try {
            first = StartTest.host("5221", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                    "type LoginPage_Edit_IP 127.0.0.1:5221", "type LoginPage_Edit_Account otpuser",
                    "type LoginPage_Edit_Password otp-pass", "click LoginPage_ChkBox_Https", "click \"OK\"",
                    "click LoginPage_ChkBox_StayLogin", "click btn_login", "wait", "screen",
                    "click \"OK\"", "wait", "screen", "type otp 246810", "click \"OK\"", "wait", "screen");
            second = StartTest.host("5221", "wait", "screen");
        } finally {
            System.clearProperty("host.https");
        }
        String[] screens = first.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("title \"The server certificate has changed\""));
        assertTrue(screens[2], screens[2].contains("title \"Enter the verification code\""));
        assertTrue(screens[3], screens[3].startsWith("activity com.zalvono.dsvideo.MainActivity\n"));

        String next = second.substring(second.lastIndexOf("> screen"));
        assertTrue(next, next.contains("activity com.zalvono.dsvideo.MainActivity\n"));
        assertFalse(next, next.contains("dialog "));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
