/*
 * Two host runs share one kept login: the first logs in as admin on port 5202 and leaves a history
 * entry, its output unused; the second starts from the login screen, types other values, opens the
 * history, picks that entry, then opens the login settings, clicks one and goes back. The second
 * run's output is split on "> screen\n", so element 0 is the text before the first screen and
 * elements 1 to 4 are the four screens in command order.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After a good login, the login history fills the login screen back in; the login settings
 * open, and a changed setting is kept and read by the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHistoryTest {

    /**
     * JUnit runs this after the test even when an assertion fails, so the admin login written here
     * cannot fill another test's form.
     */
    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void historyPickFillsLoginAndSettingIsKept() throws Exception {
        StartTest.host("5202", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5202", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait");
        String out = StartTest.host("off", "wait", "type LoginPage_Edit_IP 10.0.0.9",
                "type LoginPage_Edit_Account viewer", "click LoginPage_Button_Profile", "screen",
                "click \"127.0.0.1:5202\"", "screen",
                "click login_setting", "click \"Remember address and account\"", "screen", "back", "screen");
        String[] screens = out.split("> screen\n");
        String history = screens[1];
        assertTrue(history, history.startsWith("activity com.zalvono.sylib.history.ui.ProfileActivity"));
        assertTrue(history, history.contains("name AppCompatTextView \"127.0.0.1:5202\""));
        String login = screens[2];
        assertTrue(login, login.startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(login, login.contains("LoginPage_Edit_IP AppCompatEditText \"127.0.0.1:5202\""));
        assertTrue(login, login.contains("LoginPage_Edit_Account AppCompatEditText \"admin\""));
        assertTrue(login, login.contains("LoginPage_ChkBox_StayLogin"));
        String settings = screens[3];
        assertTrue(settings, settings.startsWith("activity com.zalvono.dsvideo.setting.LoginSettingActivity"));
        // The click on "Remember address and account" left its checkbox unchecked.
        assertTrue(settings, settings.contains("android:checkbox AppCompatCheckBox [ ]"));
        String back = screens[4];
        assertTrue(back, back.startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        // The stay-logged-in checkbox is gone once back on the login screen, which shows the login
        // screen read the setting just changed.
        assertFalse(back, back.contains("LoginPage_ChkBox_StayLogin"));
    }
}
