/*
 * Two tests share one pattern of checks. The first drives the UI through
 * LibraryBrowseTest.afterLogin and reads back a single transcript, from which each "screen" dump
 * is taken by its index. The second logs in the same way, then calls CollectionListLoader
 * directly: a listener collects the delivered pages into a list, and await lets the main looper
 * run until enough pages have arrived. titles reduces a page to its names for comparison, and
 * forgetLogins runs after each test.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvono.dsvideo.loader.CollectionListLoader;
import com.zalvono.dsvideo.loader.OnCollectionListLoadListener;
import com.zalvono.dsvideo.vos.video.CollectionListVo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Collections, as the host run drives it: the list with its preview posters, a new collection
 * renamed and shared (a period) in the edit dialog, which shows its public link, the same link
 * from the list, a delete that the server keeps, and a collection that opens its videos.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    @Test
    public void createShareEditDeleteAndOpenCollections() throws Exception {
        // The commands request six "screen" dumps, numbered 0 to 5 in order, and every screen(out,
        // n) below depends on that numbering. Adding or removing a "screen" command shifts all the
        // later indexes.
        String out = LibraryBrowseTest.afterLogin("5600", "click \"Collections\"", "wait", "screen",
                "menu menu_add_collection", "type name Road trips", "click ok", "wait", "screen",
                "click shortcut", "click \"Edit\"", "type name Holidays", "click toggle_is_public_share",
                "click toggle_is_period", "click ok", "wait", "screen",
                "click done", "click shortcut", "click \"Share\"", "screen",
                "click done", "click shortcut", "click \"Delete\"", "click \"Yes\"", "wait",
                "menu home", "wait", "click \"Collections\"", "wait", "screen",
                "click \"Weekend\"", "wait", "screen", "click \"Copper Sky\"", "wait");
        String list = LibraryBrowseTest.screen(out, 0);
        assertTrue(list, list.contains("TabView \"Smart collections\""));
        // In the dump, the preview poster line sits directly above the title line at a fixed
        // indentation, so this match ties preview_image_4 to "Weekend" in particular.
        assertTrue(list, list.contains("preview_image_4 SimpleDraweeView\n              title AppCompatTextView \"Weekend\""));
        assertTrue(list, list.contains("title AppCompatTextView \"Dramas\""));

        String created = LibraryBrowseTest.screen(out, 1);
        assertTrue(created, created.contains("poster AppCompatImageView\n              title AppCompatTextView \"Road trips\""));

        String edited = LibraryBrowseTest.screen(out, 2);
        assertTrue(edited, edited.contains("share_status AppCompatImageView\n              title AppCompatTextView \"Holidays\""));
        assertFalse(edited, edited.contains("Road trips\""));
        // Only the text from the share-links dialog onward is searched, so a link that appears
        // elsewhere in the dump cannot satisfy the check.
        String link = edited.substring(edited.indexOf("dialog Dialog (ShowShareLinksFragment)"));
        assertTrue(link, link.contains("share_links AppCompatTextView \"Holidays:\\nhttp://127.0.0.1:5600/sharing/"));
        String url = link.substring(link.indexOf("http://"), link.indexOf('"', link.indexOf("http://")));

        assertTrue(LibraryBrowseTest.screen(out, 3).contains("\"Holidays:\\n" + url + "\""));

        String deleted = LibraryBrowseTest.screen(out, 4);
        // The list is reopened from home before this dump, so the lower count and the missing
        // title show that the server kept the delete.
        assertTrue(deleted, deleted.contains("recycler_view RecyclerView (3 items)"));
        assertFalse(deleted, deleted.contains("Holidays"));

        String videos = LibraryBrowseTest.screen(out, 5);
        assertTrue(videos, videos.contains("recycler_view RecyclerView (4 items)"));
        assertTrue(videos, videos.contains("\"Beach Day\"") && videos.contains("\"Evening News\""));
        // Only the output after the last click on "Copper Sky" is searched, so an earlier activity
        // start cannot pass this check.
        assertTrue(out, out.substring(out.lastIndexOf("> click \"Copper Sky\"")).contains("(started .VideoInfoActivity)"));
    }

    /**
     * The list's paging (CollectionListLoader against the server): a page from the loaded count, the
     * first page cached and grown by the next, and then nothing more to load.
     */
    @Test
    public void pagesGrowTheCachedFirstPageUntilAllAreLoaded() throws Exception {
        // No commands are given; the call only sets up the login session that the loader's
        // requests use.
        LibraryBrowseTest.afterLogin("5604");
        CacheManager.getInstance().clear();
        CollectionListLoader loader = new CollectionListLoader();
        assertEquals(500, loader.LIMIT_PER_FETCH);                   // the server pages (version 3)
        // LIMIT_PER_FETCH is a plain instance field. With four collections on the server, a limit
        // of 3 gives a full first page of three and a second page of one.
        loader.LIMIT_PER_FETCH = 3;
        List<CollectionListVo.Collections> pages = new ArrayList<>();
        OnCollectionListLoadListener collect = new OnCollectionListLoadListener() {
            @Override
            public void onCollectionListLoaded(CollectionListVo.Collections items) {
                pages.add(items);
            }

            @Override
            public void onGetError(int errCode) {
                throw new AssertionError("error " + errCode);
            }
        };
        loader.refresh(true, collect);
        await(pages, 1);
        assertEquals(List.of("Dramas", "syno_favorite", "syno_watchlist"), titles(pages.get(0)));
        assertTrue(loader.needLoadMore());

        loader.loadMore(collect);
        await(pages, 2);
        assertEquals(3, pages.get(1).getOffset());
        assertEquals(List.of("Weekend"), titles(pages.get(1)));
        assertFalse(loader.needLoadMore());

        loader.refresh(false, collect);                              // from the cache, grown by the second page
        // No await is needed here: the test reads pages.get(2) straight away, so a refresh served
        // from the cache must deliver its page before refresh returns.
        assertEquals(List.of("Dramas", "syno_favorite", "syno_watchlist", "Weekend"), titles(pages.get(2)));
        assertFalse(loader.needLoadMore());
    }

    private static void await(List<?> pages, int count) throws InterruptedException {
        // The loop runs at most 200 rounds of 20 ms, about 4 s. Each round idles the main looper
        // so that callbacks posted there can run.
        for (int i = 0; i < 200 && pages.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so an extra, unexpected page fails the test as well.
        assertEquals(count, pages.size());
    }

    private static List<String> titles(CollectionListVo.Collections page) {
        List<String> titles = new ArrayList<>();
        for (CollectionListVo.Collection c : page.getCollections()) {
            titles.add(c.getTitle());
        }
        return titles;
    }

    @After
    public void forgetLogins() {
        // Clears the stored logins so the next test does not start with this test's session.
        StartTest.forgetLogins();
    }
}
