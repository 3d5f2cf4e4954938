package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.dsvideo.utils.Utils;

import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer's Settings after login show the server and account; a quality picked, watch
 * progress and server-side conversion turned off are stored and read where the app uses them; the
 * download folder opens the system's folder picker; the privacy statement and terms open their pages.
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
                "click \"Convert on the server\"", "screen", "select recycler_view 14",
                "select recycler_view 22", "click \"Privacy Statement\"", "click \"Terms of Service\"");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].startsWith("activity com.zalvono.dsvideo.setting.SettingActivity"));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"127.0.0.1:5400\""));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"admin\""));
        assertTrue(screens[1], screens[1].contains("android:summary AppCompatTextView \"Low (fastest start)\"\n"));
        assertFalse(screens[1], screens[1].contains("dialog "));
        // conversion off: the quality list is off and shows the original quality
        assertTrue(screens[2], screens[2].contains("android:summary AppCompatTextView \"High (best picture)\" disabled"));
        // the download folder is picked in the system's folder picker
        assertTrue(screens[2], screens[2].contains("(outside the app: Intent { act=android.intent.action.OPEN_DOCUMENT_TREE"));
        assertTrue(screens[2], screens[2].contains("act=android.intent.action.VIEW dat=https://www.zalvono.example/... } https://www.zalvono.example/privacy)"));
        assertTrue(screens[2], screens[2].contains("act=android.intent.action.VIEW dat=https://www.zalvono.example/... } https://www.zalvono.example/terms)"));

        assertEquals(Common.QUALITY_SD_LOW, Common.getPlayProfile());
        assertFalse(Common.isEnableTranscode(RuntimeEnvironment.getApplication()));
        assertFalse(Common.gIsShowWatchRatio);
    }

    /**
     * Over HTTPS the settings offer streaming over HTTP: the port can be edited only with it on,
     * and the stream addresses then go to that port over plain HTTP.
     */
    @Test
    public void httpStreamingOverHttpsLoginMovesStreamsToHttpPort() throws Exception {
        System.setProperty("host.https", "true");
        String out;
        try {
            out = StartTest.host("5404", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                    "type LoginPage_Edit_IP 127.0.0.1:5404", "type LoginPage_Edit_Account admin",
                    "type LoginPage_Edit_Password admin-pass", "click LoginPage_ChkBox_Https", "click \"OK\"",
                    "click btn_login", "wait", "click \"OK\"", "wait", "menu home", "wait",
                    "click \"Settings\"", "wait", "screen", "click \"Stream over HTTP\"", "click \"HTTP port\"",
                    "type edit 5080", "click \"OK\"", "screen");
        } finally {
            System.clearProperty("host.https");
        }
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("android:title AppCompatTextView \"HTTP port\" disabled"));
        assertTrue(screens[2], screens[2].contains("android:summary AppCompatTextView \"5080\"\n"));
        assertFalse(screens[2], screens[2].contains("disabled"));

        URL stream = Utils.tryGetHttpUrl(new URL("https://127.0.0.1:5404/webapi/VideoStation/vtestreaming.cgi"));
        assertEquals("http://127.0.0.1:5080/webapi/VideoStation/vtestreaming.cgi", stream.toString());
    }
}
