package com.zalvono.dsvideo;

import static com.zalvono.dsvideo.TvPlaybackTest.advance;
import static com.zalvono.dsvideo.TvPlaybackTest.click;
import static com.zalvono.dsvideo.TvPlaybackTest.details;
import static com.zalvono.dsvideo.TvPlaybackTest.idleUntil;
import static com.zalvono.dsvideo.TvPlaybackTest.play;
import static com.zalvono.dsvideo.TvPlaybackTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.AudioSubtitleChooseActivity;
import com.zalvono.dsvideo.ui.PlaybackOverlayActivity;
import com.zalvono.dsvideo.ui.SubtitleStyleSettingsActivity;
import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Settings > Subtitles (SubtitleSettingsActivity) turns the automatic subtitle download on
 * and off: a video without subtitles then gets the one the server finds, or none. The subtitle
 * style panel (SubtitleStyleSettingsActivity, from the player's audio and subtitle panel) sets
 * the style that SubtitleStyleSetter gives the playing subtitles, and their timing, which the
 * server keeps for the subtitle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class})
public class TvSubtitleSettingsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void automaticDownloadGivesAVideoTheSubtitleTheServerFinds() throws Exception {
        String off = TvStartTest.tv("5820", TvStartTest.login("5820", "admin", "admin-pass", "key DPAD_UP", "wait",
                "click \"Subtitles\"", "wait", "screen", "click \"Download subtitles automatically\"", "wait",
                "click \"No\"", "wait", "screen"));
        // The login commands begin with their own "screen", so screens[1] is the welcome screen.
        // screens[2] is Subtitles as first opened, and screens[3] is after choosing "No"; piece 0
        // is everything printed before the first dump.
        String[] screens = off.split("> screen\n");
        // (?s) lets .* cross lines. The description line has to follow the row's title line
        // directly, with any indent.
        assertTrue(screens[2], screens[2].matches("(?s).*\"Download subtitles automatically\"\n *guidedactions_item_description GuidedActionEditText \"Yes\".*"));
        assertTrue(screens[3], screens[3].matches("(?s).*\"Download subtitles automatically\"\n *guidedactions_item_description GuidedActionEditText \"No\".*"));
        details("2", "movie", null);                                           // Copper Sky: no subtitles of its own
        // With download off and the video having none of its own, no subtitle is selected.
        assertFalse(PlayControlHelper.getInstance().hasSubtitle());

        // No login commands are needed here, because this start meets the same server and logs in
        // by itself.
        TvStartTest.tv("5820", "wait", "key DPAD_UP", "wait", "click \"Subtitles\"", "wait",
                "click \"Download subtitles automatically\"", "wait", "click \"Yes\"", "wait");
        details("2", "movie", null);
        // With download on, the chosen subtitle carries the setting's own label as its name.
        assertEquals("Download subtitles automatically", PlayControlHelper.getInstance().getSelectedSubtitleName());
        // The test asks the server for the chosen subtitle's file and reads its first cue's text.
        String srt = WebApiConnectionManager.getInstance().downloadSubtitle(
                PlayControlHelper.getInstance().getSelectedSubtitle().getUri()).getSubs().get(0).getText();
        assertEquals("A signal from the red moon.\n", srt);                   // found and downloaded by the server
    }

    @Test
    public void styleAndTimingReachThePlayingSubtitles() throws Exception {
        TvStartTest.tv("5821", TvStartTest.login("5821", "admin", "admin-pass"));
        ActivityController<PlaybackOverlayActivity> player = play(details("1", "movie", null));
        TextView subtitle = player.get().findViewById(R.id.subtitle_text);
        // The test pauses first so that the position stays at the seek target while the subtitle
        // is read.
        click(player.get().getWindow().getDecorView(), "Pause");
        player.get().getMediaController().getTransportControls().seekTo(1150);
        advance(0);
        assertEquals("Every tide comes home.", subtitle.getText().toString());
        click(player.get().getWindow().getDecorView(), "Audio and subtitles");
        ActivityController<AudioSubtitleChooseActivity> panel = started(player.get(), AudioSubtitleChooseActivity.class);
        click(panel.get().getWindow().getDecorView(), "Subtitle style");
        ActivityController<SubtitleStyleSettingsActivity> style = started(panel.get(), SubtitleStyleSettingsActivity.class);
        View styles = style.get().getWindow().getDecorView();

        click(styles, "Subtitle size");
        advance(0);
        click(styles, "Extra large");
        advance(0);
        // The delta is 0 because getTextSize gives the float form of the same whole pixel size.
        assertEquals(player.get().getResources().getDimensionPixelSize(R.dimen.sub_font_size_xl), subtitle.getTextSize(), 0);

        androidx.recyclerview.widget.RecyclerView list = find(styles, androidx.recyclerview.widget.RecyclerView.class);
        // A RecyclerView binds only the rows near what is shown. The timing row must be scrolled
        // into view before delay_secs can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);          // the timing row, at the end
        advance(0);
        View timing = styles.findViewById(R.id.delay_secs);
        assertEquals("0.00", ((TextView) timing).getText().toString());
        ((View) timing.getParent()).requestFocus();
        for (int i = 0; i < 2; i++) {                                          // two steps later
            style.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            style.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Each step adds 0.25 s, so 0.00 becomes 0.50 after two steps.
        assertEquals("0.50", ((TextView) timing).getText().toString());
        // The test polls the server until it reports the 500 ms offset.
        idleUntil(() -> offset() == 500);                                      // kept on the server
        advance(0);
        // The player is at 1150 ms and the offset is 500 ms, so the line shown is the one timed at
        // 1150 - 500 = 650 ms.
        assertEquals("The tide is coming in.", subtitle.getText().toString()); // 1.15 s now shows the line of 0.65 s
    }

    // This is a depth-first pre-order search that includes the root itself and hidden views. It
    // returns the first view of that class, or null.
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Reads the offset the server keeps for that subtitle file of video 1001. A failed request
    // becomes a test failure.
    private static int offset() {
        try {
            return WebApiConnectionManager.getInstance().getSubtitleOffset("/video/movie/The Quiet Harbor (2019).eng.srt",
                    "1001").getOffset();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
