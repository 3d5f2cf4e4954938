package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonParser;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.FileReader;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Back in the foreground after a login by server id, the app's relay upkeep
 * (ConnectivityReceiver → ConnectivityService) pings each server id's address at
 * /webman/pingpong.cgi: the login's record, which answers as that server, is kept; a record whose
 * address is gone is looked up again through the relay service, and dropped when the relay no
 * longer knows its id.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayUpkeepTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void returnToForegroundPingsRelayAddresses() throws Exception {
        String out = StartTest.host("5204", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP homeserver", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "screen");
        assertTrue(out, out.contains("activity com.zalvono.dsvideo.MainActivity\n"));

        // two records whose address nothing answers any more: one of a server id that the relay
        // service knows, one of an id it has forgotten
        String ezid = JsonParser.parseReader(new FileReader("stubs/server/standin-data.json")).getAsJsonObject()
                .getAsJsonObject("server").get("ezid").getAsString();
        int gone;
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = socket.getLocalPort();
        }
        RelayRecord login = RelayUtil.getRelayRecord("homeserver");
        RelayUtil.setRelayRecord(record("farserver", ezid, new URL("http", "127.0.0.1", gone, "/")));
        RelayUtil.setRelayRecord(record("oldserver", ezid, new URL("http", "127.0.0.1", gone, "/")));

        // to the background and back
        Activity top = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .iterator().next();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        instrumentation.callActivityOnResume(top);
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.zalvono.sylib.syhttp.UPDATE_RELAY", start.getAction());
        assertEquals("com.zalvono.dsvideo.ConnectivityService", start.getComponent().getClassName());
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
                .create().startCommand(0, 1);
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertSame(login, RelayUtil.getRelayRecord("homeserver"));
        RelayRecord moved = RelayUtil.getRelayRecord("farserver");
        assertEquals(5204, moved.getRealURL().getPort());
        assertEquals(RelayRecord.CONNECTIVITY_TUNNEL, moved.getConnectivity());
        assertNull(RelayUtil.getRelayRecord("oldserver"));
    }

    private static RelayRecord record(String serverId, String ezid, URL url) {
        return new RelayRecord(serverId, ezid, false, new String[]{"dsm"}, new String[]{"/webman/pingpong.cgi"},
                url, "/webman/pingpong.cgi", 1);
    }
}
