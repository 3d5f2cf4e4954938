package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * P22: the drawer's Settings after login show the server and account; a quality picked, watch
 * progress and server-side conversion turned off are stored and read where the app uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void changedSettingsReachTheCodeThatReadsThem() throws Exception {
        String out = StartTest.host("5400", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5400", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait",
                "menu home", "wait", "click \"Settings\"", "wait", "click \"Streaming quality\"",
                "click \"Low (fastest start)\"", "screen", "select recycler_view 8",
                "click \"Convert on the server\"", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].startsWith("activity com.zalvono.dsvideo.setting.SettingActivity"));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"127.0.0.1:5400\""));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"admin\""));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"Low (fastest start)\"\n"));
        assertFalse(screens[1], screens[1].contains("dialog "));
        // conversion off: the quality list is off and shows the original quality
        assertTrue(screens[2], screens[2].contains("android:summary AppCompatTextView \"High (best picture)\" disabled"));

        assertEquals(Common.QUALITY_SD_LOW, Common.getPlayProfile());
        assertFalse(Common.isEnableTranscode(RuntimeEnvironment.getApplication()));
        assertFalse(Common.gIsShowWatchRatio);
    }
}
