package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Live TV, as the host run drives it after a login: the drawer's live TV opens the tuner's
 * channels; the chosen one streams and its stream goes to the device's player. A user without the
 * DTV right joins the channel that already streams.
 */
@RunWith(RobolectricTestRunner.class)
public class DtvLiveStreamTest {

    private static final Pattern PLAYED = Pattern.compile("\\(outside the app: Intent \\{ act=android.intent.action.VIEW"
            + " [^\\n]* typ=video/\\* [^\\n]*\\} (http://127\\.0\\.0\\.1:\\d+/webapi/entry\\.cgi\\?api=SYNO\\.DTV\\.Streaming"
            + "&version=1&method=stream&tuner=1&stream_id=\\w+&format=(\\w+)&_sid=\\w+)\\)");

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void chosenChannelStreamsToThePlayerAndOthersJoinIt() throws Exception {
        String nothing = StartTest.host("5350", login(true, "5350", "viewer", "viewer-pass", "screen"));
        assertTrue(nothing, nothing.contains("message \"No channel is streaming right now.\""));
        assertFalse(nothing, nothing.contains("DTVActivity"));

        String admin = StartTest.host("5350", login(false, "5350", "admin", "admin-pass",
                "select pager 1", "wait", "click \"Channel Two\"", "wait", "screen"));
        assertEquals("raw", play(admin));
        String channels = admin.substring(admin.lastIndexOf("> screen"));   // the streaming mark
        assertTrue(channels, streamingMark("Channel Two").matcher(channels).find());
        assertFalse(channels, streamingMark("Channel One").matcher(channels).find());

        String viewer = StartTest.host("5350", login(false, "5350", "viewer", "viewer-pass"));
        assertEquals("raw", play(viewer));
        assertFalse(viewer, viewer.contains("DTVActivity"));
    }

    @Test
    public void hlsStreamPlaysOnceItsPlaylistLoads() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("quality", "medium").commit();
        String out = StartTest.host("5351", login(true, "5351", "admin", "admin-pass",
                "select pager 1", "wait", "click \"Channel Two\"", "wait"));
        assertEquals("hls", play(out));
    }

    /**
     * The commands of a start (the first: with the wizard) that log in and pick live TV in the
     * drawer, then the given ones.
     */
    static String[] login(boolean first, String port, String account, String password, String... then) {
        List<String> commands = new ArrayList<>(first ? List.of("click \"Agree\"", "select pager 4",
                "click sylib_wizard_start") : List.of("wait"));
        commands.addAll(List.of("type LoginPage_Edit_IP 127.0.0.1:" + port, "type LoginPage_Edit_Account " + account,
                "type LoginPage_Edit_Password " + password, "click btn_login", "wait", "menu home", "wait",
                "click drawer_item_dtv", "wait"));
        commands.addAll(List.of(then));
        return commands.toArray(new String[0]);
    }

    private static Pattern streamingMark(String channel) {
        return Pattern.compile("title AppCompatTextView \"" + channel + "\"\n +program AppCompatTextView \"[^\"]*\"\n"
                + " +streaming AppCompatImageView\n");
    }

    /** The stream the host handed to the player: the server serves it (an HLS playlist); its format. */
    private static String play(String out) throws Exception {
        Matcher played = PLAYED.matcher(out);
        assertTrue(out, played.find());
        HttpURLConnection stream = (HttpURLConnection) new URL(played.group(1)).openConnection();
        assertEquals(200, stream.getResponseCode());
        boolean hls = played.group(2).equals("hls");
        assertEquals(hls ? "application/vnd.apple.mpegurl" : "video/mp2t", stream.getContentType());
        try (InputStream in = stream.getInputStream()) {
            assertEquals(hls, new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("#EXTM3U\n"));
        }
        return played.group(2);
    }
}
