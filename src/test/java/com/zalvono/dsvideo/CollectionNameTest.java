package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that creating and renaming collections rest on: a blank name is refused in the app, a
 * name the user already has by the server (431 on create, 433 on rename); on a server whose
 * collection API is version 1 through the name prompts, from version 2 through the share dialog,
 * which also refuses a link that expires before today.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionNameTest {

    private static final String DUPLICATE = "dialog AlertDialog title \"Error\" message \"A collection with this name already exists.\"";

    @Test
    public void versionOnePromptsRefuseBlankAndDuplicateNames() throws Exception {
        System.setProperty("host.server.api", "SYNO.VideoStation.Collection=1");
        String out;
        try {
            out = LibraryBrowseTest.afterLogin("5602", "click \"Collections\"", "wait",
                    "menu menu_add_collection", "type input   ", "click \"OK\"", "wait",
                    "menu menu_add_collection", "type input Weekend", "click \"OK\"", "wait", "screen", "click \"OK\"",
                    "menu menu_add_collection", "type input Road trips", "click \"OK\"", "wait", "screen",
                    "click shortcut", "click \"Rename\"", "type input Road trips", "click \"OK\"", "wait", "screen",
                    // the settings screen stops the main one: a later test's broadcasts reach no one-page pager
                    "click \"OK\"", "click \"Settings\"", "wait");
        } finally {
            System.clearProperty("host.server.api");
        }
        assertTrue(out, out.contains("> click \"OK\"\n(toast \"Please enter a name.\")"));
        String duplicate = LibraryBrowseTest.screen(out, 0);
        assertFalse(duplicate, duplicate.contains("TabView \"Smart collections\""));
        assertTrue(duplicate, duplicate.contains("recycler_view RecyclerView (3 items)") && duplicate.contains(DUPLICATE));

        String created = LibraryBrowseTest.screen(out, 1);
        assertTrue(created, created.contains("recycler_view RecyclerView (4 items)") && created.contains("\"Road trips\""));
        assertTrue(out, out.contains("(toast \"Collection created.\")"));

        String renamed = LibraryBrowseTest.screen(out, 2);
        assertTrue(renamed, renamed.contains(DUPLICATE) && renamed.contains("\"Weekend\""));
    }

    @Test
    public void shareDialogRefusesBlankNamePastExpiryAndDuplicateRename() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5603", "click \"Collections\"", "wait",
                "menu menu_add_collection", "type name  ", "click ok", "screen", "click \"OK\"",
                "type name Road trips", "click toggle_is_public_share", "click toggle_is_period",
                "click image_select_stop", "type datePicker 2020-01-01", "click \"OK\"", "screen", "click \"OK\"",
                "click ok", "wait", "click shortcut", "click \"Edit\"", "type name Weekend", "click ok", "wait", "screen");
        assertTrue(LibraryBrowseTest.screen(out, 0).contains("dialog AlertDialog title \"Error\" message \"Please enter a name.\""));

        String expiry = LibraryBrowseTest.screen(out, 1);
        assertTrue(expiry, expiry.contains("dialog AlertDialog title \"Error\" message \"The expiry date cannot be before today.\""));
        assertFalse(expiry, expiry.contains("\"2020-01-01\""));

        String rename = LibraryBrowseTest.screen(out, 2);
        assertTrue(rename, rename.contains("share_status AppCompatImageView\n              title AppCompatTextView \"Road trips\""));
        assertTrue(rename, rename.contains(DUPLICATE));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
