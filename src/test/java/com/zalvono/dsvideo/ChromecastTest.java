package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;

import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Casting, as the host run drives it after a login: the device menu lists the Cast device
 * on the network, choosing it connects; a video's play opens a cast stream that the device loads,
 * and the control screen's play/pause, seek, volume, stop and the media keys change what the
 * device plays while the screen follows the device; subtitle, its size, audio track and repeat
 * reach the device, and a saved subtitle timing comes back as the device had it; back leaves the
 * control screen while the volume keys control the device; the cast stream's codec and parental
 * PIN checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class,
        MediaSessionShadows.MediaButtons.class})
public class ChromecastTest {

    private static final String DEVICE = "(cast device \"Kitchen TV\": ";

    /**
     * The device manager, the media router and local broadcasts are the process's: a start here is
     * a new process, and so is a later test's start (this one's Cast device is not chosen there).
     */
    @Before
    @After
    public void newProcess() {
        ReflectionHelpers.setStaticField(DeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    /** Logs in, connects to the Cast device, then runs the commands on a movie's info page. */
    private static String cast(String port, String movie, String... commands) throws Exception {
        List<String> all = new ArrayList<>(List.of("click \"Movies\"", "wait", "menu menu_select_player", "screen",
                "click \"Kitchen TV\"", "wait", "screen", "back", "click \"" + movie + "\"", "wait"));
        all.addAll(List.of(commands));
        return LibraryBrowseTest.afterLogin(port, all.toArray(new String[0]));
    }

    private static int seconds(String out, String event) {
        Matcher m = Pattern.compile(Pattern.quote(DEVICE + event) + " (\\d+) s\\)").matcher(out);
        assertTrue(out, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void controlsChangeWhatTheDevicePlaysAndTheScreenFollows() throws Exception {
        String out = cast("5580", "The Quiet Harbor", "click play", "wait", "screen",
                "click PlayerPage_ButtonPlay", "wait", "screen",
                "click PlayerPage_ButtonPlay", "select PlayerPage_SeekBar 3000", "wait 1", "screen",
                "click PlayerPage_ButtonVolume", "select VolumeDialog_SeekBarVolume 80", "back", "wait 1",
                "click PlayerPage_ButtonVolume", "screen", "back",
                "key MEDIA_PAUSE", "wait 1", "click PlayerPage_ButtonStop", "wait");
        String devices = LibraryBrowseTest.screen(out, 0);
        assertTrue(devices, devices.contains("profile_header AppCompatTextView \"Chromecast\""));
        assertTrue(devices, devices.contains("title AppCompatTextView \"Kitchen TV\""));
        String connected = LibraryBrowseTest.screen(out, 1);
        assertTrue(connected, connected.contains("\"Connected\""));
        assertTrue(connected, connected.contains("device_title AppCompatTextView \"Kitchen TV\""));

        assertTrue(out, out.contains(DEVICE + "loading \"The Quiet Harbor\" (http://127.0.0.1:5580/webapi/entry.cgi"
                + "?api=SYNO.VideoStation.Streaming&version=1&method=stream&id="));
        String playing = LibraryBrowseTest.screen(out, 2);
        assertTrue(playing, playing.contains("activity com.zalvono.dsvideo.chromecast.ChromeCastControlActivity"));
        assertTrue(playing, playing.contains("PlayerPage_TitleBar AppCompatTextView \"The Quiet Harbor\""));
        assertTrue(playing, playing.contains("PlayerPage_Duration AppCompatTextView \"1:42:00\""));

        int paused = seconds(out, "paused at");                              // a wait later, still there
        assertTrue(out, paused > 0);
        assertTrue(out, LibraryBrowseTest.screen(out, 3).contains("PlayerPage_SeekBar AppCompatSeekBar (" + paused + "/6120)"));

        int at = seconds(out, "at");                                         // tapped at 3000 of 6120 s
        assertTrue(out, Math.abs(at - 3000) < 30);
        Matcher bar = Pattern.compile("PlayerPage_SeekBar AppCompatSeekBar \\((\\d+)/6120\\)")
                .matcher(LibraryBrowseTest.screen(out, 4));
        assertTrue(out, bar.find() && Integer.parseInt(bar.group(1)) > at);  // and plays on from there

        assertTrue(out, out.contains(DEVICE + "volume 80%)"));
        assertTrue(out, LibraryBrowseTest.screen(out, 5).contains("VolumeDialog_SeekBarVolume AppCompatSeekBar (80/100)"));

        assertTrue(out, out.contains("> key MEDIA_PAUSE\n" + DEVICE + "paused at"));
        assertTrue(out, out.contains("> click PlayerPage_ButtonStop\n" + DEVICE + "stopped)\n"
                + "(finished .chromecast.ChromeCastControlActivity)"));
    }

    @Test
    public void subtitleSizeAudioTrackAndRepeatReachTheDevice() throws Exception {
        String out = cast("5581", "The Quiet Harbor", "click play", "wait",
                "menu playback_profile", "click \"Subtitles\"", "wait", "click \"eng\"", "click ok", "wait 1",
                "menu playback_profile", "click \"Subtitle size\"", "click large", "wait 1",
                "menu playback_profile", "click \"Audio track\"", "wait 1", "click \"Track 2:fre (aac)\"", "click ok",
                "wait", "menu menu_more", "click \"Repeat\"", "click repeat_one", "click ok", "wait 2",
                "menu menu_more", "screen", "back", "click PlayerPage_ButtonStop", "wait",
                "click play", "wait", "menu playback_profile", "screen");
        assertTrue(out, out.contains(DEVICE + "subtitle http://127.0.0.1:5581/webapi/entry.cgi?api=SYNO.VideoStation.Subtitle"));
        assertTrue(out, out.contains(".eng.srt&_sid="));
        assertTrue(out, out.contains(DEVICE + "subtitle size large)"));
        // another track is another stream (remuxed for the device), from where the first one was
        int remux = out.indexOf("format=hls_remux");
        assertTrue(out, out.indexOf(DEVICE + "stopped)") > 0 && remux > out.indexOf(DEVICE + "stopped)"));
        Matcher from = Pattern.compile(Pattern.quote(DEVICE + "playing \"The Quiet Harbor\" from ") + "(\\d+) s").matcher(out);
        assertTrue(out, from.find(remux) && Integer.parseInt(from.group(1)) > 0);
        assertTrue(out, out.contains(DEVICE + "repeat one)"));
        assertTrue(out, LibraryBrowseTest.screen(out, 2).contains("subtitle AppCompatTextView \"Repeat one\""));
        String next = LibraryBrowseTest.screen(out, 3);                       // the size is kept for the next play
        assertTrue(next, next.contains("title AppCompatTextView \"Subtitle size\"\n    subtitle AppCompatTextView \"Large\""));
    }

    @Test
    public void backLeavesTheControlsWhenTheVolumeKeysControlTheDevice() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5583", "click \"Settings\"", "wait", "select recycler_view 20",
                "click \"Control volume with the volume keys\"", "menu home", "wait", "click \"Movies\"", "wait",
                "menu menu_select_player", "click \"Kitchen TV\"", "wait", "back", "click \"The Quiet Harbor\"", "wait",
                "click play", "wait", "key BACK", "wait");
        assertTrue(out, out.indexOf("(finished .chromecast.ChromeCastControlActivity)", out.indexOf("> key BACK")) > 0);
    }

    @Test
    public void savedSubtitleTimingComesBackAsTheDeviceHadIt() throws Exception {
        String out = cast("5584", "The Quiet Harbor", "click play", "wait",
                "menu playback_profile", "click \"Subtitles\"", "wait", "click \"eng\"", "click ok", "wait 1",
                "menu playback_profile", "click \"Subtitle timing\"", "select subtitle_sync_seekbar 54", "click ok", "wait 1",
                "menu playback_profile", "click \"Subtitles\"", "wait", "click \"eng\"", "click ok", "wait 1",
                "menu playback_profile", "click \"Subtitles\"", "wait", "click \"eng\"", "click ok", "wait 1");
        Pattern offset = Pattern.compile(Pattern.quote(DEVICE + "subtitle offset ") + "(\\S+) s\\)");
        Matcher set = offset.matcher(out);                                          // the timing chosen
        assertTrue(out, set.find(out.indexOf("> select subtitle_sync_seekbar 54")) && set.group(1).equals("-1.0"));
        String again = out.substring(out.lastIndexOf("> click ok\n"));               // chosen again: read back
        Matcher back = offset.matcher(again);
        assertTrue(again, again.contains(DEVICE + "subtitle http") && back.find() && back.group(1).equals("-1.0"));
    }

    @Test
    public void castStreamNeedsTheCodecPackAndTheParentalPin() throws Exception {
        String out = cast("5582", "Copper Sky", "click play", "wait", "screen", "click \"OK\"", "back", "wait",
                "menu home", "wait", "click \"Concerts\"", "wait", "click \"All\"", "wait",
                "click \"Live at the Old Mill\"", "wait", "click play", "wait", "screen",
                "type android:edit 2468", "click \"OK\"", "wait");
        String codec = LibraryBrowseTest.screen(out, 2);
        assertTrue(codec, codec.contains("message \"A codec needed to play this video is missing on the server."));
        assertEquals(out, -1, out.indexOf(DEVICE + "loading \"Copper Sky\""));
        assertTrue(out, LibraryBrowseTest.screen(out, 3).contains("message \"This video is restricted. Enter the PIN code to play it.\""));
        int loaded = out.indexOf(DEVICE + "loading \"Live at the Old Mill\"");
        assertTrue(out, loaded > out.indexOf("> type android:edit 2468\n"));
    }
}
