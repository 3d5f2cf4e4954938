package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.dsvideo.model.Video;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.player.SubtitleDisplayer;
import com.zalvono.dsvideo.ui.PlaybackOverlayActivity;
import com.zalvono.dsvideo.ui.PlaybackOverlayFragment;
import com.zalvono.dsvideo.ui.VideoDetailsActivity;
import com.zalvono.host.HostRun;
import com.zalvono.host.MediaSessionShadows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A video's Play opens the player (PlaybackOverlayActivity) on the stream the server opens;
 * the app's VideoPlayer plays it over the stand-in ExoPlayer, whose position runs with the clock;
 * the controls row pauses it, the server's subtitles show at their times, leaving saves the
 * position on the server and closes the stream; at the end of an episode the next one's card
 * counts down and plays it; a video watched halfway offers to resume, and one the server cannot
 * transcode is remuxed. After a TV login, the test opens the details screen and follows the
 * activities it starts, moving the clock itself (the host run's wait plays the 2-second stand-in
 * media through).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRun.TaskActivityShadow.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class})
public class TvPlaybackTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }


    @Test
    public void subtitlesShowAtTheirTimesAndLeavingSavesThePosition() throws Exception {
        TvStartTest.tv("5810", TvStartTest.login("5810", "admin", "admin-pass"));
        ActivityController<PlaybackOverlayActivity> player = play(details("1", "movie", null));    // The Quiet Harbor
        PlaybackOverlayFragment overlay = overlay(player.get());
        Video video = ReflectionHelpers.getField(overlay, "mSelectedVideo");
        assertEquals("raw", video.studio);                                     // an mp4 that the player takes as it is
        assertEquals(1900, overlay.getDuration());                            // the stand-in's sample file
        long started = overlay.getCurrentPosition();
        advance(300);
        assertTrue(overlay.getCurrentPosition() >= started + 300);            // it plays

        click(player.get().getWindow().getDecorView(), "Pause");               // the controls row
        idleUntil(() -> !overlay.getPlayer().getPlayerControl().isPlaying());
        long paused = overlay.getCurrentPosition();
        advance(300);
        assertEquals(paused, overlay.getCurrentPosition());

        // the server's SRT has two lines, from 0.1 s to 0.9 s and from 1.0 s to 1.8 s
        TextView subtitle = player.get().findViewById(R.id.subtitle_text);
        MediaController.TransportControls controls = player.get().getMediaController().getTransportControls();
        for (String[] at : new String[][] {{"500", "The tide is coming in."}, {"950", ""}, {"1400", "Every tide comes home."}}) {
            controls.seekTo(Long.parseLong(at[0]));
            advance(0);
            assertEquals(at[0], at[1], subtitle.getText().toString());
        }

        player.pause().stop();                                                 // leaving: the position goes to the server
        idleUntil(() -> position("1001") == 1);
        assertTrue(served(video.videoUrl));
        player.destroy();
        idleUntil(() -> !served(video.videoUrl));                              // closed
    }

    @Test
    public void endOfAnEpisodeCountsDownToTheNextOne() throws Exception {
        TvStartTest.tv("5811", TvStartTest.login("5811", "admin", "admin-pass"));
        ActivityController<PlaybackOverlayActivity> player = play(details("11", "tvshow_episode", "10"));
        PlaybackOverlayFragment overlay = overlay(player.get());
        assertEquals("hls", ((Video) ReflectionHelpers.getField(overlay, "mSelectedVideo")).studio);  // mkv: transcoded
        assertEquals(2000, overlay.getDuration());                            // the playlist's one 2 s segment
        View next = player.get().findViewById(R.id.next_video_view);
        assertFalse(next.isShown());
        PlayQueueHelper queue = ReflectionHelpers.getField(overlay, "mPlayQueueHelper");
        idleUntil(() -> queue.getVideos() != null);                           // the show's episodes, to play on

        advance(2000);                                                         // the end
        idleUntil(next::isShown);
        assertEquals("The Storm", ((TextView) player.get().findViewById(R.id.next_video_title)).getText().toString());
        advance(10000);                                                        // the countdown
        idleUntil(() -> !next.isShown() && overlay.getDuration() > 0);        // the next one's media read
        assertEquals("12", PlayControlHelper.getInstance().getVideoItem().getId());
        assertEquals(2, position("1011"));                                    // the first episode, to its end
    }

    @Test
    public void resumeIsOfferedAndWhatTheServerCannotTranscodeIsRemuxed() throws Exception {
        TvStartTest.tv("5812", TvStartTest.login("5812", "admin", "admin-pass"));
        ActivityController<VideoDetailsActivity> details = details("2", "movie", null);   // Copper Sky, half watched
        click(details.get().getWindow().getDecorView(), "Play");
        ActivityController<PlaybackOverlayActivity> player = started(details.get(), PlaybackOverlayActivity.class);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume from where you stopped?", shadowOf(resume).getMessage().toString());
        resume.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();       // from the start
        PlaybackOverlayFragment overlay = overlay(player.get());
        idleUntil(() -> overlay.getDuration() > 0);
        // an mkv of HEVC and AC3: the codec pack has no HEVC to transcode it, so the server remuxes it
        assertEquals("hls_remux", ((Video) ReflectionHelpers.getField(overlay, "mSelectedVideo")).studio);
        assertTrue(overlay.getCurrentPosition() < 1000);
    }

    /** The details screen of a video, after its file's tracks and subtitles have loaded. */
    static ActivityController<VideoDetailsActivity> details(String id, String type, String tvShowId) throws Exception {
        // the subtitle displayer is one a process, its handler on the main looper of the test that
        // made it: this test makes its own
        ReflectionHelpers.setStaticField(SubtitleDisplayer.class, "sInstance", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra("video_id", id).putExtra("video_type", type).putExtra("tvshow_id", tvShowId);
        ActivityController<VideoDetailsActivity> details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup();
        PlayControlHelper helper = PlayControlHelper.getInstance();            // this video's, not the last test's
        idleUntil(() -> helper.getVideoItem() != null && id.equals(helper.getVideoItem().getId()) && helper.readyToPlay());
        return details;
    }

    /** Play on the details screen, then the player it starts, once its video is ready. */
    static ActivityController<PlaybackOverlayActivity> play(ActivityController<VideoDetailsActivity> details) throws Exception {
        click(details.get().getWindow().getDecorView(), "Play");
        ActivityController<PlaybackOverlayActivity> player = started(details.get(), PlaybackOverlayActivity.class);
        PlaybackOverlayFragment overlay = overlay(player.get());
        idleUntil(() -> overlay.getDuration() > 0);                            // its media read: ready
        return player;
    }

    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static PlaybackOverlayFragment overlay(PlaybackOverlayActivity activity) {
        return (PlaybackOverlayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
    }

    /** Moves the clock on, then lets the subtitle timer (real time) post what it shows. */
    static void advance(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text (or with it as content description), or its clickable ancestor. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue("no view shows " + text, v != null);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View root, String text) {
        if (root.isShown() && (root instanceof TextView && ((TextView) root).getText().toString().equals(text)
                || text.equals(String.valueOf(root.getContentDescription())))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The account's position in seconds in the video of the file, as the server keeps it. */
    static int position(String fileId) {
        try {
            return WebApiConnectionManager.getInstance().getWatchStatus(fileId).getWatchStatus().getPosition();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the address serves media (a closed stream's answers an error). */
    static boolean served(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return !new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("{\"success\":false");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
