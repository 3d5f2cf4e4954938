package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search, as the host run drives it: in a library (version 2: the search screen) an empty
 * keyword is ignored, a keyword without match shows the empty view, a keyword finds the videos
 * naming it, and the search is saved as a smart collection that then lists them; inside a
 * collection (version 1: the result screen) the search keeps to the collection, and the view
 * mode menu shows the results as a list.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchLibraryAndCollectionAndSaveAsSmartCollection() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5305", "click \"Movies\"", "wait", "menu menu_search", "wait",
                "key ENTER", "wait", "screen", "type search_text zzz", "key ENTER", "wait", "screen",
                "type search_text holt", "key ENTER", "wait", "screen",
                "menu menu_save", "type name Holt films", "click ok", "wait", "menu home", "wait",
                "menu home", "wait", "click \"Collections\"", "wait", "click \"Smart collections\"", "wait",
                "click \"Holt films\"", "wait", "screen",
                "click \"Collections\"", "wait", "click \"Weekend\"", "wait", "menu menu_search", "type input harbor",
                "click \"OK\"", "wait", "screen", "menu menu_navigation", "wait", "screen");
        String empty = LibraryBrowseTest.screen(out, 0);
        assertTrue(empty, empty.startsWith("activity com.zalvono.dsvideo.SearchActivity"));
        assertTrue(empty, empty.contains("\"Type a keyword and press Enter to search\""));

        assertTrue(LibraryBrowseTest.screen(out, 1).contains("empty AppCompatTextView \"No items\""));

        String found = LibraryBrowseTest.screen(out, 2);
        assertTrue(found, found.contains("recycler_view RecyclerView (2 items)"));
        assertTrue(found, found.contains("\"Copper Sky\"") && found.contains("\"The Quiet Harbor\""));

        String smart = LibraryBrowseTest.screen(out, 3);
        assertTrue(smart, smart.contains("AppCompatTextView \"Holt films\"\n      - AppCompatImageButton"));
        String list = smart.split("recycler_view RecyclerView")[1];
        assertTrue(list, list.startsWith(" (2 items)") && list.contains("\"Copper Sky\""));

        String inCollection = LibraryBrowseTest.screen(out, 4);
        assertTrue(inCollection, inCollection.startsWith("activity com.zalvono.dsvideo.SearchResultActivity"));
        assertTrue(inCollection, inCollection.contains("recycler_view RecyclerView (1 items)"));
        assertTrue(inCollection, inCollection.contains("\"The Quiet Harbor\""));
        assertFalse(inCollection, inCollection.contains("Beach"));

        String asList = LibraryBrowseTest.screen(out, 5);                          // the view mode menu
        assertTrue(asList, asList.contains("thumbnail SimpleDraweeView\n          poster SimpleDraweeView\n          title AppCompatTextView \"The Quiet Harbor\""));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
