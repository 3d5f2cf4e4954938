package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvono.host.HostRun;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone app's start, as the host run drives it from its launcher: the first start shows the
 * wizard and the terms, then the login screen; a second start goes straight to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsWizardAndTermsThenLogin() throws Exception {
        String first = host("off", "screen", "click \"Agree\"", "select pager 4", "click sylib_wizard_start", "screen");
        assertTrue(first, first.contains("activity com.zalvono.dsvideo.WizardActivity"));
        assertTrue(first, first.contains("(AgreementDialogFragment)"));
        String login = first.substring(first.lastIndexOf("> screen"));
        assertTrue(login, login.startsWith("> screen\nactivity com.zalvono.dsvideo.LoginActivity\n"));
        for (String view : new String[] {"LoginPage_Edit_IP", "LoginPage_Edit_Account", "LoginPage_Edit_Password",
                "LoginPage_ChkBox_Https", "LoginPage_ChkBox_StayLogin", "btn_login"}) {
            assertTrue(view, login.contains(view));
        }

        String second = host("off", "wait", "screen");
        assertFalse(second, second.contains("WizardActivity"));
        assertFalse(second, second.contains("AgreementDialogFragment"));
        assertTrue(second, second.contains("activity com.zalvono.dsvideo.LoginActivity\n"));
    }

    /**
     * Runs the app from its launcher with these host-run commands, with the stand-in server on
     * the given port (or "off"); returns what the host printed.
     */
    static String host(String server, String... commands) throws Exception {
        File script = File.createTempFile("host", ".txt");
        Files.write(script.toPath(), String.join("\n", commands).getBytes(StandardCharsets.UTF_8));
        System.setProperty("host.script", script.getPath());
        System.setProperty("host.server", server);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            new HostRun().run();
        } finally {
            System.setOut(stdout);
            System.clearProperty("host.script");
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Deletes the login history. It lives in app-wide singletons that outlive a test's app data,
     * so a test that logs in calls this afterwards: a later test's start must not find its logins.
     */
    static void forgetLogins() {
        ShareHistoryManager.getInstance(RuntimeEnvironment.getApplication(), "com.zalvono.dsvideo").deleteAllHistory();
        shadowOf(Looper.getMainLooper()).idle(); // the delete is a broadcast
    }
}
