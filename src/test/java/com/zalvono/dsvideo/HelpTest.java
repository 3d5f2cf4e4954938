/*
 * Logs in through the wizard on its own host run and opens Settings. From there it opens the Help
 * row, goes back and opens Contact support. The printed output is then split into screens.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help in the settings opens the help page that the app ships in its assets; Contact support
 * asks for the region, then opens a new e-mail to the support team.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void helpShowsLocalPageAndContactWritesMail() throws Exception {
        // Rows 19 and 20 of the settings list are Help and Contact support, as the asserts on the
        // two screens show.
        String out = StartTest.host("5401", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5401", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait",
                "menu home", "wait", "click \"Settings\"", "wait", "select recycler_view 19", "wait", "screen",
                "back", "select recycler_view 20", "screen", "click \"Global\"");
        String[] screens = out.split("> screen\n");
        String help = screens[1];
        assertTrue(help, help.startsWith("activity com.zalvono.sylibx.ui.documents.activity.DocumentActivity"));
        assertTrue(help, help.contains("AppCompatTextView \"Help\""));
        // The help page is loaded from the app's own assets through the WebView asset-loader
        // domain, in its English folder.
        assertTrue(help, help.contains("webView WebView url "
                + "\"https://appassets.androidplatform.net/assets/help/en/index.html\" page \"Help\""));
        // Nothing follows the last "> screen" except the click on "Global", so screens[2] holds
        // both the region dialog and the mail intent that the click starts.
        assertTrue(screens[2], screens[2].contains("dialog AlertDialog title \"Contact support\""));
        assertTrue(screens[2], screens[2].contains("(outside the app: Intent { act=android.intent.action.SENDTO dat=mailto:"));
    }
}
