/*
 * Logs in as admin on port 5203, opens the drawer and takes a screen, then opens the Concerts
 * library and takes another; a second run on the same port logs in as viewer and takes one drawer
 * screen. With exactly two screen commands in the admin run, the text between the first and the
 * last "> screen" marker is the drawer screen, and the text from the last marker on is the library
 * page.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen after login, as the host run drives it: the drawer lists downloads,
 * collections, the server's visible libraries, the account row and live TV (the server has
 * tuners); picking a library opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after the test whatever its outcome, so the logins kept here do not reach other tests.
     */
    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void drawerListsLibrariesAndLiveTvWhenTheServerHasTuners() throws Exception {
        String admin = StartTest.host("5203", "click \"Agree\"", "select pager 4", "click sylib_wizard_start",
                "type LoginPage_Edit_IP 127.0.0.1:5203", "type LoginPage_Edit_Account admin",
                "type LoginPage_Edit_Password admin-pass", "click btn_login", "wait",
                "menu home", "wait", "screen", "click \"Concerts\"", "wait", "screen");
        // Errors shown while loading the drawer would print this message, so its absence shows
        // every drawer section loaded.
        String drawer = admin.substring(admin.indexOf("> screen"), admin.lastIndexOf("> screen"));
        assertFalse(drawer, drawer.contains("An unknown error occurred."));
        assertTrue(drawer, drawer.contains("title AppCompatTextView \"Weekend\""));   // the collections page
        for (String entry : new String[] {"Downloads", "Collections", "Movies", "TV Shows", "Home Videos",
                "TV Recordings", "Concerts"}) {
            // Each entry must be a whole text line ending in a quote and newline, so a longer name
            // that merely starts with it does not pass.
            assertTrue(entry, drawer.contains("AppCompatTextView \"" + entry + "\"\n"));
        }
        // Checked over the whole drawer text, so the name must not appear anywhere, not even in a
        // row title.
        assertFalse(drawer, drawer.contains("Archive"));                               // hidden library
        assertTrue(drawer, drawer.contains("title AppCompatTextView \"admin\""));
        assertTrue(drawer, drawer.contains("drawer_item_dtv AppCompatTextView \"Live TV\""));
        String library = admin.substring(admin.lastIndexOf("> screen"));
        assertTrue(library, library.contains("activity com.zalvono.dsvideo.MainActivity\n"));
        assertTrue(library, library.contains("AppCompatTextView \"Concerts\""));
        assertTrue(library, library.contains("TabView \"Recently added\""));
        // Pages count from 0, so page 2 of 5 is the third tab, the first list shown after opening
        // the library.
        assertTrue(library, library.contains("(page 2 of 5)"));

        // This run starts at the login screen (no wizard clicks), so the viewer's typed address,
        // account and password replace the kept admin login.
        String viewer = StartTest.host("5203", "wait", "type LoginPage_Edit_IP 127.0.0.1:5203",
                "type LoginPage_Edit_Account viewer", "type LoginPage_Edit_Password viewer-pass",
                "click btn_login", "wait", "menu home", "wait", "screen");
        String viewerDrawer = viewer.substring(viewer.lastIndexOf("> screen"));
        assertTrue(viewerDrawer, viewerDrawer.contains("title AppCompatTextView \"viewer\""));
        assertTrue(viewerDrawer, viewerDrawer.contains("AppCompatTextView \"Concerts\""));
    }
}
