package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login history's search of the local network finds the stand-in server (its answer to
 * the LAN query), and picking it fills the login screen's address.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {

    @Test
    public void lanSearchFindsServerAndFillsLogin() throws Exception {
        String out = StartTest.host("5452", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "click LoginPage_Button_Profile", "wait", "screen", "click \"HomeStation\"", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].startsWith("activity com.zalvono.sylib.history.ui.ProfileActivity"));
        assertTrue(screens[1], screens[1].contains("name AppCompatTextView \"HomeStation\"\n"
                + "    value AppCompatTextView \"127.0.0.1:5452\""));
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(screens[2], screens[2].contains("LoginPage_Edit_IP AppCompatEditText \"127.0.0.1:5452\""));
    }
}
