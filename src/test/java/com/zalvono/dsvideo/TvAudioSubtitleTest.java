/*
 * Logs in on the TV app, plays a movie and pauses it at a fixed position, then drives the audio
 * and subtitle panel the player opens. Each choice is checked twice: once by reading the saved
 * playback setting back through WebApiConnectionManager, and once by what the player shows or
 * selects. Server work finishes out of step with the clicks, so the test polls with idleUntil
 * until the expected state appears. The private helpers walk the panel's view tree depth-first,
 * either to find a text or to find a row by its title and read its summary.
 */
package com.zalvono.dsvideo;

import static com.zalvono.dsvideo.TvPlaybackTest.advance;
import static com.zalvono.dsvideo.TvPlaybackTest.click;
import static com.zalvono.dsvideo.TvPlaybackTest.details;
import static com.zalvono.dsvideo.TvPlaybackTest.idleUntil;
import static com.zalvono.dsvideo.TvPlaybackTest.overlay;
import static com.zalvono.dsvideo.TvPlaybackTest.play;
import static com.zalvono.dsvideo.TvPlaybackTest.started;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.AudioSubtitleChooseActivity;
import com.zalvono.dsvideo.ui.PlaybackOverlayActivity;
import com.zalvono.dsvideo.ui.PlaybackOverlayFragment;
import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player's "Audio and subtitles" panel (AudioSubtitleChooseActivity) lists the file's
 * audio tracks and subtitles; a subtitle found by the server's search is downloaded and shown, no
 * subtitles hides them, another audio track goes to the player; each choice is saved on the
 * server (WCM savePlaybackSetting).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class})
public class TvAudioSubtitleTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void choicesAreSavedAndApplied() throws Exception {
        TvStartTest.tv("5815", TvStartTest.login("5815", "admin", "admin-pass"));
        ActivityController<PlaybackOverlayActivity> player = play(details("1", "movie", null));
        PlaybackOverlayFragment overlay = overlay(player.get());
        TextView subtitle = player.get().findViewById(R.id.subtitle_text);
        click(player.get().getWindow().getDecorView(), "Pause");
        // The seek happens while paused, so the position stays at 500 and the subtitle view keeps
        // the cue for that moment for the following check.
        player.get().getMediaController().getTransportControls().seekTo(500);
        advance(0);
        assertEquals("The tide is coming in.", subtitle.getText().toString());

        click(player.get().getWindow().getDecorView(), "Audio and subtitles");   // the controls row
        // The panel's decor view is the root that every later click, summary and shows call
        // searches.
        ActivityController<AudioSubtitleChooseActivity> panel = started(player.get(), AudioSubtitleChooseActivity.class);
        View choices = panel.get().getWindow().getDecorView();
        // Before any choice, the summaries give the file's first audio track and an English
        // subtitle.
        assertEquals("Track 1:eng (aac)", summary(choices, "Audio track"));
        assertEquals("eng", summary(choices, "Subtitles"));

        click(choices, "Subtitles");
        advance(0);
        click(choices, "Search subtitles");
        // Search results arrive from the server asynchronously, so the test polls until the
        // result's exact text is somewhere in the panel before clicking it.
        idleUntil(() -> shows(choices, "[Open Titles - fre]The Quiet Harbor (2019).fre.srt"));
        click(choices, "[Open Titles - fre]The Quiet Harbor (2019).fre.srt");                // downloaded, chosen
        // The saved subtitle id is the path of the downloaded file beside the movie. Only after
        // that is saved does the French cue replace the English one at the paused position.
        idleUntil(() -> "/video/movie/The Quiet Harbor (2019).fre.srt".equals(setting().getSubtitleId()));
        advance(0);
        idleUntil(() -> subtitle.getText().toString().equals("La marée monte."));
        click(choices, "No subtitles");
        // "No subtitles" is saved as an empty subtitle id, and the player then hides the subtitle
        // view (GONE) rather than showing empty text.
        idleUntil(() -> "".equals(setting().getSubtitleId()));
        advance(0);
        assertEquals(View.GONE, subtitle.getVisibility());

        panel.get().onBackPressed();                                           // the panel's first screen
        advance(0);
        // The back press above leaves the subtitle list, so the Audio track row is on screen
        // again.
        click(choices, "Audio track");
        advance(0);
        click(choices, "Track 2:fre (aac)");
        // The ExoPlayer is read from the overlay player's mPlayer field by reflection.
        // getSelectedTrack(1) == 1 means the renderer at index 1 has its second track selected
        // (zero-based), which matches the saved audio track "2" (counted from 1).
        ExoPlayer exoPlayer = ReflectionHelpers.getField(overlay.getPlayer(), "mPlayer");
        // saved, and the raw stream's second audio track plays
        idleUntil(() -> "2".equals(setting().getAudioTrack()) && exoPlayer.getSelectedTrack(1) == 1);
        assertEquals("Track 2:fre (aac)", summary(choices, "Audio track"));
    }

    // Reads the setting from the server afresh on each call, so polling sees a save once it lands.
    // An IOException is rethrown as an AssertionError, so the method declares no checked
    // exception.
    private static com.zalvono.dsvideo.model.vo.PlaybackSettingVo setting() {
        try {
            return WebApiConnectionManager.getInstance().getPlaybackSetting("1001");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // Depth-first search for a TextView whose whole text equals the given text. The loop condition
    // only indexes children of a ViewGroup, so a non-matching leaf falls through to false.
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The summary under a preference's title. */
    private static String summary(View root, String title) {
        // If no title matches, titleRow returns null and this line throws a NullPointerException,
        // which fails the test.
        return ((TextView) titleRow(root, title).findViewById(android.R.id.summary)).getText().toString();
    }

    // Finds the title TextView depth-first and returns its grandparent as the row that also holds
    // android.R.id.summary. Returns null when nothing matches.
    private static View titleRow(View root, String title) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(title)) {
            return (View) root.getParent().getParent();
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View row = titleRow(((android.view.ViewGroup) root).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
