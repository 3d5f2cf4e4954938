package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login's error paths against the stand-in server: an empty address (refused before any call),
 * an empty account (the server's answer), an OTP account (the code asked for, a wrong one refused),
 * and a server reporting a version below 160 (error 8). The login screen stays each time.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    @Test
    public void emptyFieldsWrongOtpAndOldServerAreRefused() throws Exception {
        String out = StartTest.host("5201", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP ", "type LoginPage_Edit_Account otpuser", "type LoginPage_Edit_Password otp-pass",
                "click btn_login", "wait", "screen", "click \"OK\"",
                "type LoginPage_Edit_IP 127.0.0.1:5201", "type LoginPage_Edit_Account ",
                "click btn_login", "wait", "screen", "click \"OK\"",
                "type LoginPage_Edit_Account otpuser", "click btn_login", "wait", "screen",
                "type otp 111111", "click \"OK\"", "wait", "screen", "click \"Cancel\"");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("message \"The server address is not valid.\""));
        assertTrue(screens[2], screens[2].contains("message \"The account or password is incorrect.\""));
        assertTrue(screens[3], screens[3].contains("title \"Enter the verification code\""));
        assertTrue(screens[4], screens[4].contains("title \"The verification code is incorrect. Please try again.\""));
        for (int i = 1; i <= 4; i++) {
            assertTrue(screens[i], screens[i].startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        }

        System.setProperty("host.server.version", "150");
        try {
            out = StartTest.host("5211", "wait", "type LoginPage_Edit_IP 127.0.0.1:5211", "type LoginPage_Edit_Account admin",
                    "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "screen");
        } finally {
            System.clearProperty("host.server.version");
        }
        String old = out.substring(out.lastIndexOf("> screen"));
        assertTrue(old, old.contains("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(old, old.contains("needs version 1.1 or later"));
    }
}
