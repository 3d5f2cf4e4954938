package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.dsvideo.net.ConnectionManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Logged in to stay, the user logs out in the settings: the server ends the session (a call
 * with it is refused), the login screen shows, and the next start does not log in by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Runs after each test whatever its outcome.
     */
    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void logoutEndsSessionAndStopsAutoLogin() throws Exception {
        StartTest.host("5402", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5402", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click LoginPage_ChkBox_StayLogin",
                "click btn_login", "wait");
        // Read right after login and before logout, so the very same id can be tried against the
        // server once the app has logged out.
        String sid = ConnectionManager.getSessionId();
        // Only the first 15 characters, exactly {"success":true, are compared, as the list body
        // that follows is not checked here.
        assertEquals("{\"success\":true", libraries(sid).substring(0, 15));

        // The first screen is taken while the confirmation dialog is open, before OK is clicked.
        String out = StartTest.host("5402", "wait", "menu home", "wait", "click \"Settings\"", "wait",
                "click \"Log out\"", "screen", "click \"OK\"", "wait", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("dialog AlertDialog message \"Do you want to log out?\""));
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        // The whole answer is compared, showing the session ended on the server and not only in
        // the app.
        assertEquals("{\"success\":false,\"error\":{\"code\":105}}", libraries(sid));

        String next = StartTest.host("5402", "wait", "screen");
        // lastIndexOf keeps only the one screen this run printed.
        next = next.substring(next.lastIndexOf("> screen"));
        assertTrue(next, next.contains("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertFalse(next, next.contains("MainActivity"));
    }

    /**
     * A session that the server ended (here logged out by another client) while the main screen is
     * open: its collections page shows the session-timeout error, then goes to the login screen.
     */
    @Test
    public void sessionEndedByServerLeadsToLogin() throws Exception {
        StartTest.host("5403", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5403", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait");
        // The logout goes straight to the web API with the app's own session id, so the app still
        // holds a session the server no longer knows.
        call("5403", "auth.cgi?api=SYNO.API.Auth&method=logout&version=1&_sid=" + ConnectionManager.getSessionId());

        // The activity is built here instead of through host commands, so the test can reach its
        // views, its dialogs and its started intents.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout collections = main.findViewById(R.id.swipe_refresh); // pulled to refresh
        // The listener is read from SwipeRefreshLayout's private field mListener and called
        // directly, doing what a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(collections, "mListener").onRefresh();
        AlertDialog error = null;
        // Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each time so
        // the background result can show its dialog; the loop ends once a showing AlertDialog is
        // found, otherwise error stays null and the lookup below fails the test.
        for (int i = 0; i < 100 && error == null; i++) { // the list loads in the background
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()) {
                    error = (AlertDialog) d;
                }
            }
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_session_timeout),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Clicking the positive button and idling the looper lets its handler run before the
        // started intent is read.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Common.ACTION_LOGIN, next.getAction());
    }

    /** The server's answer to a library list call with this session. */
    private static String libraries(String sid) throws Exception {
        // The port is fixed at 5402, so this only talks to the first test's server.
        return call("5402", "entry.cgi?api=SYNO.VideoStation.Library&method=list&version=1&_sid=" + sid);
    }

    private static String call(String port, String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + "/webapi/" + path);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
