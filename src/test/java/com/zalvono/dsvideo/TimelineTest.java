package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home-video timeline, as the host run drives it: the library's videos in sections by
 * recording date, newest first, days of one month in one section, and the date picker listing the
 * sections to jump to.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Test
    public void timelineShowsDateSectionsAndDatePicker() throws Exception {
        String out = LibraryBrowseTest.afterLogin("5302", "click \"Home Videos\"", "wait", "click \"Timeline\"", "wait",
                "screen", "menu menu_date", "screen", "click \"2022-07-14\"", "wait", "screen");
        String timeline = LibraryBrowseTest.screen(out, 0);
        assertTrue(timeline, timeline.contains("(page 4 of 5)"));
        String sections = timeline.substring(timeline.indexOf("season_title AppCompatTextView \"2023-03-02\""));
        int july = sections.indexOf("season_title AppCompatTextView \"2022-07-14 - 2022-07-20\"");
        assertTrue(sections, sections.indexOf("\"Birthday\"") < july);
        assertTrue(sections, july < sections.indexOf("\"Beach Day\"") && sections.indexOf("\"Beach Day\"") < sections.indexOf("\"Beach Evening\""));
        assertFalse(sections, sections.contains("Old Tapes"));                      // another library's

        String picker = LibraryBrowseTest.screen(out, 1);
        assertTrue(picker, picker.contains("dialog AlertDialog (TimelineDatePickerFragment)"));
        assertTrue(picker, picker.contains("AppCompatCheckedTextView \"2023-03-02\" [x]"));
        assertTrue(picker, picker.contains("AppCompatCheckedTextView \"2022-07-14\" [ ]"));
        assertFalse(LibraryBrowseTest.screen(out, 2).contains("TimelineDatePickerFragment"));
    }

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }
}
