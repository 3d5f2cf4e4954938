package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A TV show's card opens its details (TVShowDetailsActivity): the show (WCM getVideoInfo) and
 * a row of episodes a season (getTVShowEpisodes), in season order, the last watched one selected;
 * an episode opens its own details, within the show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvShowDetailsTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void seasonsAreRowsAndAnEpisodeOpensItsDetails() throws Exception {
        String out = TvStartTest.tv("5805", TvStartTest.login("5805", "admin", "admin-pass",
                "key DPAD_RIGHT", "key DPAD_DOWN", "key DPAD_CENTER", "wait", "screen", "key DPAD_UP", "key DPAD_UP",
                "wait", "screen", "key DPAD_DOWN", "key DPAD_CENTER", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        String seasons = screens[2];
        assertTrue(seasons, seasons.startsWith("activity com.zalvono.dsvideo.ui.TVShowDetailsActivity "));
        assertTrue(seasons, seasons.matches("(?s).*\"Season 1\\( 2 episodes \\)\" \\(2 items\\).*\"Arrival\".*\"The Storm\""
                + ".*\"Season 2\\( 1 episodes \\)\" \\(1 items\\).*focused.*last_watched_image.*\"Low Tide\".*"));
        assertTrue(screens[3], screens[3].matches("(?s).*title TextView \"Harbor Lights\".*summary TextView \"Stories from a small port town.\".*"));
        String episode = screens[4];
        assertTrue(episode, episode.startsWith("activity com.zalvono.dsvideo.ui.VideoDetailsActivity (over .ui.TVShowDetailsActivity"));
        assertTrue(episode, episode.contains("title TextView \"Arrival\""));
    }
}
