/*
 * Drives the app through LibraryBrowseTest.afterLogin with one script that opens a show and then
 * one of its episodes. It checks the two screen dumps with plain substring tests against the host
 * run's text, where each view is one line that is indented two spaces per nesting level.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A TV show, as the host run drives it after a login: its overview, its episodes by season
 * from the server with the last watched one found (its season open), and an episode's info.
 */
@RunWith(RobolectricTestRunner.class)
public class TvShowTest {

    @Test
    public void showListsItsEpisodesBySeasonFromTheLastWatched() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5560", "click \"TV Shows\"", "wait", "click \"All\"", "wait",
                "click \"Harbor Lights\"", "wait", "click \"Episodes\"", "wait", "screen", "click \"Low Tide\"", "wait", "screen");
        String show = LibraryBrowseTest.screen(out, 0);
        assertTrue(show, show.startsWith("activity com.zalvono.dsvideo.tvshow.TVShowActivity (over .MainActivity)"));
        assertTrue(show, show.contains("summary AppCompatTextView \"Stories from a small port town.\""));
        // Cutting the dump at the list keeps the season and episode checks from matching text
        // above it. The fixed six-space indents tie those checks to the list rows' nesting depth.
        String episodes = show.substring(show.indexOf("list CustomExpandableListView"));
        // The last-watched mark sits on the "Season 2" group line and not on "Season 1", which
        // shows only its episode count.
        assertTrue(episodes, episodes.contains("season AppCompatTextView \"Season 1\"\n      episodes AppCompatTextView \"2 episodes\"\n"
                + "      season AppCompatTextView \"Season 2\"\n      last_watch AppCompatImageView\n"));
        // The episode line appears in the dump only because its season's group is open.
        assertTrue(episodes, episodes.contains("title AppCompatTextView \"Low Tide\"\n      year AppCompatTextView \"Episode 1\"\n"
                + "      last_watch AppCompatImageView"));

        String episode = LibraryBrowseTest.screen(out, 1);
        // There is no closing parenthesis because the host lists every activity below the top one.
        // The text goes on with " < " and the next activity's name.
        assertTrue(episode, episode.startsWith("activity com.zalvono.dsvideo.VideoInfoActivity (over .tvshow.TVShowActivity"));
        assertTrue(episode, episode.contains("season_episode AppCompatTextView \"Season 2, Episode 1\""));
        assertTrue(episode, episode.contains("summary AppCompatTextView \"A secret surfaces at low tide.\""));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
