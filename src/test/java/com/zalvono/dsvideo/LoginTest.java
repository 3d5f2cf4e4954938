package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in from the login screen against the stand-in server, as the host run drives it;
 * the login is kept in the history (ShareHistoryManager), which the next start reads.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordStaysThenGoodLoginOpensMainScreen() throws Exception {
        String out = StartTest.host("5123", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5123", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password wrong", "click btn_login", "wait", "screen",
                "click \"OK\"", "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "screen");
        String wrong = out.substring(out.indexOf("> screen"), out.lastIndexOf("> screen"));
        assertTrue(wrong, wrong.contains("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(wrong, wrong.contains("The account or password is incorrect."));
        String good = out.substring(out.lastIndexOf("> screen"));
        assertTrue(good, good.contains("activity com.zalvono.dsvideo.MainActivity\n"));
        assertFalse(good, good.contains("LoginActivity"));

        // the history entry written at login fills the next start's form (no password: not kept logged in)
        String next = StartTest.host("5123", "wait", "screen");
        assertTrue(next, next.contains("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(next, next.contains("LoginPage_Edit_IP AppCompatEditText \"127.0.0.1:5123\""));
        assertTrue(next, next.contains("LoginPage_Edit_Account AppCompatEditText \"admin\""));
        assertTrue(next, next.contains("LoginPage_Edit_Password AppCompatEditText hint"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
