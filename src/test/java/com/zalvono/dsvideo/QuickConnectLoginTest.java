package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in by server id: the relay service (the stand-in's) resolves the id to an address whose
 * ping answers as the server, the login goes there and the relay record stays; an unknown id is
 * refused with the login's network message. A server that answers only through the relay's tunnel
 * gets the main screen's relay hint.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickConnectLoginTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void serverIdLogsInThroughRelay() throws Exception {
        String out = StartTest.host("5450", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP nosuchserver", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "screen", "click \"OK\"",
                "type LoginPage_Edit_IP homeserver", "click btn_login", "wait", "screen");
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].startsWith("activity com.zalvono.dsvideo.LoginActivity\n"));
        assertTrue(screens[1], screens[1].contains("message \"The network is not available.\""));
        assertNull(RelayUtil.getRelayRecord("nosuchserver"));
        assertTrue(screens[2], screens[2].startsWith("activity com.zalvono.dsvideo.MainActivity\n"));
        assertFalse(screens[2], screens[2].contains("connected through a relay"));
        RelayRecord record = RelayUtil.getRelayRecord("homeserver");
        assertEquals("http://127.0.0.1:5450", record.getRealURL().toString());
        assertEquals(RelayRecord.CONNECTIVITY_LAN, record.getConnectivity());
    }

    @Test
    public void tunnelOnlyServerShowsRelayHint() throws Exception {
        String out = StartTest.host("5451", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP farserver", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "screen");
        String main = out.substring(out.lastIndexOf("> screen"));
        assertTrue(main, main.contains("activity com.zalvono.dsvideo.MainActivity\n"));
        assertTrue(main, main.contains("message \"You are connected through a relay, so browsing and playback may be slow.\""));
        assertEquals(RelayRecord.CONNECTIVITY_TUNNEL, RelayUtil.getRelayRecord("farserver").getConnectivity());
    }
}
