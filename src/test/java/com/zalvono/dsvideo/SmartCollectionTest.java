package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A smart collection saved from a filtered search (a genre, no keyword) lists on the smart
 * page and opens what its saved filter matches on the server; saving it again under its name is
 * refused as a duplicate. The viewer account, without the sharing right, is offered no public link.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCollectionTest {

    @Test
    public void filteredSearchSavedAsSmartCollectionListsItsMatches() throws Exception {
        String out = StartTest.host("5601", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5601", "type LoginPage_Edit_Account viewer",
                "type LoginPage_Edit_Password viewer-pass", "click btn_login", "wait", "menu home", "wait",
                "click \"Movies\"", "wait", "menu menu_search", "wait", "menu menu_search_filter", "wait",
                "click \"Genre\"", "wait", "click \"Science Fiction\"", "wait", "back", "wait",
                "menu menu_save", "screen", "type name Sci-fi", "click ok", "wait",
                "menu menu_save", "type name Sci-fi", "click ok", "wait", "screen", "click \"OK\"", "click cancel",
                "menu home", "wait", "menu home", "wait", "click \"Collections\"", "wait",
                "click \"Smart collections\"", "wait", "screen", "click \"Sci-fi\"", "wait", "screen");
        String save = LibraryBrowseTest.screen(out, 0);
        save = save.substring(save.indexOf("dialog Dialog (ShareCollectionFragment)"));
        assertTrue(save, save.contains("\"Save as smart collection\""));
        assertFalse(save, save.contains("toggle_is_public_share"));

        assertTrue(LibraryBrowseTest.screen(out, 1).contains(
                "dialog AlertDialog title \"Error\" message \"A collection with this name already exists.\""));

        String smart = LibraryBrowseTest.screen(out, 2);
        String page = smart.split("recycler_view RecyclerView")[2];
        assertTrue(smart, page.startsWith(" (1 items)") && page.contains("\"Sci-fi\""));

        String videos = LibraryBrowseTest.screen(out, 3);
        assertTrue(videos, videos.contains("recycler_view RecyclerView (1 items)"));
        assertTrue(videos, videos.contains("\"Copper Sky\""));
        assertFalse(videos, videos.contains("The Quiet Harbor"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
