package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An item's quick actions, as the host run drives it: marking a half-watched video unwatched
 * (with unwatched videos marked, the row shows the mark, and the server's recently watched list
 * loses it), removing a video from the collection shown, and play opening the video's info.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    @Test
    public void markUnwatchedRemoveFromCollectionAndPlay() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5304", "click \"Settings\"", "wait", "select recycler_view 11",
                "click \"Mark unwatched videos\"", "menu home", "wait", "click \"Movies\"", "wait", "click shortcut", "screen",
                "click \"Mark as unwatched\"", "wait", "screen",
                "menu home", "wait", "click \"Collections\"", "wait", "click \"Weekend\"", "wait", "click shortcut",
                "click \"Delete\"", "wait", "screen",
                "menu home", "wait", "click \"Movies\"", "wait", "screen", "click shortcut", "click \"Play\"", "wait", "screen");
        String menu = LibraryBrowseTest.screen(out, 0);
        String popup = menu.substring(menu.indexOf("popup"));
        for (String action : new String[] {"Play", "Mark as watched", "Mark as unwatched"}) {
            assertTrue(action, popup.contains("AppCompatTextView \"" + action + "\""));
        }
        assertFalse(popup, popup.contains("\"Delete\""));                          // not in a collection

        String marked = LibraryBrowseTest.screen(out, 1);
        assertTrue(marked, marked.contains("unwatch_mark AppCompatImageView\n              title AppCompatTextView \"Copper Sky\""));

        String weekend = LibraryBrowseTest.screen(out, 2).split("recycler_view RecyclerView")[1];
        assertTrue(weekend, weekend.startsWith(" (3 items)"));
        assertFalse(weekend, weekend.contains("Beach Day"));

        String again = LibraryBrowseTest.screen(out, 3);                          // recently watched is empty now
        assertTrue(again, again.contains("empty AppCompatTextView \"No items\""));

        String info = LibraryBrowseTest.screen(out, 4);
        assertTrue(info, info.startsWith("activity com.zalvono.dsvideo.VideoInfoActivity (over .MainActivity)"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
