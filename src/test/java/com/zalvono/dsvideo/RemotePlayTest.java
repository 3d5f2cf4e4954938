/*
 * Each test logs in on its own host port, drives remote play with a command script, then checks
 * snapshots picked from the transcript by index, reading playing times with seconds(). The Config
 * shadows replace the task activity and media session classes during the run. disconnect() runs
 * before and after every test, because RemotePlayService and DeviceManager keep static instances
 * across tests, and forgetLogins runs after each test as well.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

/**
 * Playing on one of the server's devices, as the host run drives it after a login: the
 * device menu, the control screen following the device's playback (position, pause, seek,
 * volume, repeat, stop), the watch position saved, and back to local play after disconnecting;
 * the device password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.MediaButtons.class, MediaSessionShadows.Manager.class})
public class RemotePlayTest {

    // Matches two-digit minutes and seconds only, so a label with hours such as "1:42:00" has no
    // match and seconds() would fail on it.
    private static final Pattern POSITION = Pattern.compile("PlayerPage_PlayingTime AppCompatTextView \"(\\d\\d):(\\d\\d)\"");

    @Test
    public void playsOnTheServersDeviceAndReturnsToLocalPlay() throws Exception {
        // Snapshots 0 to 7 are the device menu, playing, two paused readings 1.5 s apart, the
        // volume dialog after three VOLUME_UP presses, the repeat menu, now playing after stop,
        // and the local resume prompt.
        String out = LibraryBrowseTest.afterLogin("5970", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "menu menu_select_player", "screen", "click \"Living Room TV\"",
                "wait 2", "screen", "select PlayerPage_SeekBar 600", "wait 1.5", "click PlayerPage_ButtonPlay", "wait 1.5",
                "screen", "wait 1.5", "screen", "key VOLUME_UP", "wait 0.5", "key VOLUME_UP", "wait 0.5", "key VOLUME_UP",
                "wait 1", "back",
                "click PlayerPage_ButtonVolume", "wait 0.5", "screen", "back", "menu menu_more", "click \"Repeat\"",
                "click repeat_one", "click ok", "wait 6", "menu menu_more", "screen", "back",
                "click PlayerPage_ButtonStop", "wait 1", "menu menu_playing_now", "screen", "click disconnect", "wait",
                "click play", "wait", "screen", "click \"Yes\"", "wait");
        String devices = LibraryBrowseTest.screen(out, 0);
        assertTrue(devices, devices.contains("title AppCompatTextView \"Living Room TV\"\n"));
        assertTrue(devices, devices.contains("title AppCompatTextView \"Bedroom Box\"\n    info AppCompatTextView \"Harbor Lights\""));

        String playing = LibraryBrowseTest.screen(out, 1);                         // played at once, from the start
        assertTrue(out, playing.startsWith("activity com.zalvono.dsvideo.RemotePlayControlActivity"));
        assertTrue(playing, playing.contains("PlayerPage_Duration AppCompatTextView \"1:42:00\""));
        // Under 10 seconds means play began at the start, not at a saved position.
        assertTrue(playing, seconds(playing) < 10);
        int paused = seconds(LibraryBrowseTest.screen(out, 2));                   // sought to 600 s, then paused
        // The range 600 to 609 allows for the 1.5 s wait between the seek and the pause plus
        // polling delay.
        assertTrue(out, paused >= 600 && paused < 610);
        // Equal readings 1.5 s apart show the device's position stood still while paused.
        assertEquals(paused, seconds(LibraryBrowseTest.screen(out, 3)));
        assertTrue(out, LibraryBrowseTest.screen(out, 4).contains("VolumeDialog_SeekBarVolume AppCompatSeekBar (50/100)"));
        assertTrue(out, LibraryBrowseTest.screen(out, 5).contains("subtitle AppCompatTextView \"Repeat one\""));
        String connected = LibraryBrowseTest.screen(out, 6);                       // stopped: the device plays nothing
        assertTrue(connected, connected.contains("video_title AppCompatTextView \"No video is playing\""));

        String local = LibraryBrowseTest.screen(out, 7);                           // this device again, from where it stopped
        assertTrue(local, local.contains("message \"Resume from where you stopped?\""));
        // The host run writes the local player's start offset in milliseconds into the transcript.
        Matcher player = Pattern.compile("\\(the player starts at (\\d+) ms").matcher(out);
        assertTrue(out, player.find());
        // Integer division truncates, e.g. 603900 ms gives 603, and the check below then allows
        // paused or one second more.
        int saved = Integer.parseInt(player.group(1)) / 1000;                   // the screen shows the last playing poll
        assertTrue(out, saved >= paused && saved <= paused + 1);
    }

    @Test
    public void wrongDevicePasswordIsRefusedAndTheRightOneKept() throws Exception {
        // Snapshots 0 to 6 are the password prompt, the prompt again after 9999, connected after
        // 1234, the control screen after Play, two readings after the media key, and the device
        // chosen again.
        String out = LibraryBrowseTest.afterLogin("5971", "click \"Movies\"", "wait", "click \"All\"", "wait",
                "click \"The Quiet Harbor\"", "wait", "menu menu_select_player", "click \"Bedroom Box\"", "wait", "screen",
                "type input 9999", "click \"OK\"", "wait", "screen", "type input 1234", "click \"OK\"", "wait 2", "screen",
                "click player_info", "wait 1", "key VOLUME_UP", "click PlayerPage_ButtonPlay", "wait 3", "screen",
                "key MEDIA_PLAY_PAUSE", "wait 1.5", "screen", "wait 1.5", "screen", "back", "wait 1", "menu menu_playing_now",
                "click disconnect", "wait", "menu menu_select_player", "click \"Bedroom Box\"", "wait 1", "screen");
        assertTrue(out, LibraryBrowseTest.screen(out, 0).contains("title AppCompatTextView \"Enter the player password\""));
        String wrong = LibraryBrowseTest.screen(out, 1);
        assertTrue(wrong, wrong.contains("title AppCompatTextView \"Enter the player password\""));
        // Nothing in the transcript up to the correct password names RemotePlayService, so the
        // wrong one started no remote play.
        assertFalse(out, out.substring(0, out.indexOf("> type input 1234")).contains("RemotePlayService"));

        String connected = LibraryBrowseTest.screen(out, 2);                      // what the device already plays
        assertTrue(connected, connected.contains("device_title AppCompatTextView \"Bedroom Box\""));
        assertTrue(connected, connected.contains("video_title AppCompatTextView \"Harbor Lights - S01E01 - Arrival\""));
        String control = LibraryBrowseTest.screen(out, 3);                        // was paused at 125 s; no volume control
        // A reading strictly above 125 shows the Play click resumed the device, and the upper
        // bound covers the three-second wait.
        assertTrue(control, seconds(control) > 125 && seconds(control) < 135);
        assertFalse(control, control.contains("PlayerPage_ButtonVolume"));
        // The VOLUME_UP key pressed on this screen opens no volume dialog anywhere in the run.
        assertFalse(out, out.contains("VolumeDialog"));

        int paused = seconds(LibraryBrowseTest.screen(out, 4));                  // the media button paused it
        // The same reading 1.5 s later shows it stayed paused.
        assertEquals(paused, seconds(LibraryBrowseTest.screen(out, 5)));

        String again = LibraryBrowseTest.screen(out, 6);                          // the password the account set
        // Choosing the device again goes straight to it without the prompt.
        assertFalse(again, again.contains("Enter the player password"));
        assertTrue(again, again.contains("device_title AppCompatTextView \"Bedroom Box\""));
    }

    @Test
    public void restrictedVideoPlaysOnTheDeviceOnlyWithTheRightPin() throws Exception {
        // Snapshots 0 to 2 are the PIN prompt, the screen after the wrong PIN 1111, and the screen
        // after 2468.
        String out = LibraryBrowseTest.afterLogin("5973", "click \"Concerts\"", "wait", "click \"All\"", "wait",
                "click \"Live at the Old Mill\"", "wait", "menu menu_select_player", "click \"Living Room TV\"", "wait 2",
                "screen", "type android:edit 1111", "click \"OK\"", "wait 1", "screen", "type android:edit 2468",
                "click \"OK\"", "wait 2", "screen");
        String asked = LibraryBrowseTest.screen(out, 0);
        assertTrue(asked, asked.contains("message \"This video is restricted. Enter the PIN code to play it.\""));
        String wrong = LibraryBrowseTest.screen(out, 1);
        assertTrue(wrong, wrong.contains("message \"The PIN code is incorrect.\""));
        // A duration of 00:00 shows nothing was loaded on the device after the refused PIN.
        assertTrue(wrong, wrong.contains("PlayerPage_Duration AppCompatTextView \"00:00\""));
        String playing = LibraryBrowseTest.screen(out, 2);
        assertTrue(playing, playing.contains("PlayerPage_Duration AppCompatTextView \"1:30:00\""));
        assertFalse(playing, playing.contains("PIN code"));
    }

    @Test
    public void volumeKeysSetTheDevicesVolumeWhereTheSettingSaysSo() throws Exception {
        // Logs in with host directly so Settings can turn on the volume-key option at list
        // position 20 before playback; back leaves the control screen, so both VOLUME_UP keys are
        // pressed elsewhere in the app.
        String out = StartTest.host("5975", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5975", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait", "menu home", "wait",
                "click \"Settings\"", "wait", "select recycler_view 20", "click \"Control volume with the volume keys\"",
                "menu home", "wait", "click \"Movies\"", "wait", "click \"All\"", "wait", "click \"The Quiet Harbor\"", "wait",
                "menu menu_select_player", "click \"Living Room TV\"", "wait 2", "back", "wait 1", "key VOLUME_UP",
                "wait 1", "key VOLUME_UP", "wait 1", "menu menu_playing_now", "click player_info", "wait 1",
                "click PlayerPage_ButtonVolume", "wait 0.5", "screen");
        String volume = LibraryBrowseTest.screen(out, 0);                           // 40, two steps of 10 up
        assertTrue(volume, volume.contains("VolumeDialog_SeekBarVolume AppCompatSeekBar (60/100)"));
    }

    @Test
    public void serverWithOnlyTheFirstControllerApiPlaysThroughIt() throws Exception {
        // Set before the host run starts and cleared in finally, so later tests in the same JVM
        // never see it, even when the run throws.
        System.setProperty("host.server.api", "SYNO.VideoStation2.Controller.Playback=0,SYNO.VideoController.Playback=1");
        String out;
        try {
            out = LibraryBrowseTest.afterLogin("5974", "click \"Movies\"", "wait", "click \"All\"", "wait",
                    "click \"The Quiet Harbor\"", "wait", "menu menu_select_player", "click \"Living Room TV\"", "wait 2",
                    "screen");
        } finally {
            System.clearProperty("host.server.api");
        }
        String playing = LibraryBrowseTest.screen(out, 0);
        assertTrue(playing, playing.contains("PlayerPage_Duration AppCompatTextView \"1:42:00\""));
        assertTrue(playing, playing.contains("PlayerPage_TitleBar AppCompatTextView \"The Quiet Harbor\""));
    }

    @Before
    public void startDisconnected() {
        disconnect(); // what another test left
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
        disconnect();
    }

    /**
     * Ends the remote play a test left: the device manager (with the first test app's context) and
     * the remote play service are app-wide singletons that outlive a test's app.
     */
    static void disconnect() {
        RemotePlayService service = RemotePlayService.getInstance();
        if (service != null) {
            service.onDestroy(); // its polling ends
        }
        // Cleared whether or not a service existed, so the next test finds the field null.
        ReflectionHelpers.setStaticField(RemotePlayService.class, "mInstance", null);
        // Null when no test has built a device manager yet, and then there is no manager receiver
        // to unregister.
        DeviceManager manager = ReflectionHelpers.getStaticField(DeviceManager.class, "sInstance");
        if (manager != null) { // its receiver stays with the one local broadcast manager
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                    .unregisterReceiver(ReflectionHelpers.getField(manager, "mBroadcastReceiver"));
        }
        // Cleared only after its receiver field has been read and unregistered above.
        ReflectionHelpers.setStaticField(DeviceManager.class, "sInstance", null);
    }

    // Reads the first playing-time label in a snapshot as minutes*60+seconds, e.g. "02:05" gives
    // 125; a snapshot without one fails the test with the snapshot as message.
    private static int seconds(String screen) {
        Matcher m = POSITION.matcher(screen);
        assertTrue(screen, m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }
}
