/*
 * Checks recording schedules by driving the app through StartTest.host on its own port with a
 * command script from DtvLiveStreamTest.login, then reading the printed output. Each test logs in
 * as admin with the wizard, opens live TV and sends its own commands. It then checks dialogs,
 * toasts and list rows in that output. The guide's second day is picked with "select date 1", so
 * the expected schedule dates come from TOMORROW in UTC, the server's timezone.
 * StartTest.forgetLogins runs after every test, between the separate host runs.
 */
package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recording schedules, as the host run drives them in live TV after a login: a program of the
 * guide is recorded; schedules repeat or are user-defined, are edited and deleted, each change seen
 * in the schedule list; overlapping schedules, an empty title and an end before the start are
 * refused with their messages, and so is a tuner without channels; a switched-off end date
 * doesn't hold back a later start date.
 */
@RunWith(RobolectricTestRunner.class)
public class DtvScheduleTest {

    /** Tomorrow on the server (its timezone is UTC): the guide's second day. */
    private static final LocalDate TOMORROW = LocalDate.now(ZoneOffset.UTC).plusDays(1);

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    /**
     * The program comes from the guide's second day. Its dialog shows first, and "ok" schedules
     * it. Clicking the program a second time opens no dialog. The schedule list then shows the
     * program's row, and deleting that row empties the list.
     */
    @Test
    public void programOfTheGuideIsScheduledThenDeleted() throws Exception {
        String out = StartTest.host("5352", DtvLiveStreamTest.login(true, "5352", "admin", "admin-pass",
                "select date 1", "wait", "click \"Evening News\"", "wait", "screen", "click ok", "wait",
                "click \"Evening News\"", "wait", "screen",
                "menu menu_recording_schedule", "wait", "screen",
                "click \"Channel One - Evening News\"", "click \"Delete\"", "click \"Yes\"", "wait", "screen"));
        // The text before the first "> screen" lands in screens[0], so screens[1] to screens[4]
        // are the four screen commands in script order.
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("dialog Dialog (DTVRecordTaskFragment) title \"Evening News\""));
        assertTrue(out, out.contains("(toast \"Recording scheduled.\")"));
        assertFalse(screens[2], screens[2].contains("DTVRecordTaskFragment"));     // scheduled: no longer offered
        // The list groups schedules under a date header written as yyyy/MM/dd. The child rows are
        // indented by four spaces, so this string checks header, time and title as consecutive
        // lines.
        assertTrue(screens[3], screens[3].contains("season_title AppCompatTextView \""
                + TOMORROW.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "\"\n"
                + "    time AppCompatTextView \"18:00 ~ 19:00\"\n"
                + "    title AppCompatTextView \"Channel One - Evening News\"\n"));
        assertTrue(screens[4], screens[4].contains("list ExpandableListView (0 items)"));
    }

    /**
     * A repeating schedule is made from "Prime Time" and then edited to add the day after
     * tomorrow. Reopening the edit form shows the saved result.
     */
    @Test
    public void repeatingScheduleIsMadeFromTheGuideAndEdited() throws Exception {
        String out = StartTest.host("5353", DtvLiveStreamTest.login(true, "5353", "admin", "admin-pass",
                "select date 1", "wait", "click \"Prime Time\"", "wait", "click repeat", "click ok", "wait",
                "menu menu_recording_schedule", "wait", "click \"Channel One - Prime Time\"", "click \"Edit\"", "wait",
                "click " + day(TOMORROW.plusDays(1)), "click ok", "wait",
                "click \"Channel One - Prime Time\"", "click \"Edit\"", "wait", "screen"));
        assertTrue(out, out.contains("(toast \"Recording updated.\")"));
        String edit = out.substring(out.lastIndexOf("> screen"));
        assertTrue(edit, edit.contains("title AppCompatTextView \"Prime Time\"\n    time AppCompatTextView \"19:00 ~ 22:00\""));
        // Tomorrow's box is the program's own weekday: it stays checked and disabled. The added
        // day is checked and enabled, since its line ends right after "[x]".
        assertTrue(edit, edit.contains(day(TOMORROW) + " AppCompatCheckBox \"" + abbreviation(TOMORROW) + "\" [x] disabled"));
        assertTrue(edit, edit.contains(day(TOMORROW.plusDays(1)) + " AppCompatCheckBox \""
                + abbreviation(TOMORROW.plusDays(1)) + "\" [x]\n"));
        assertTrue(edit, edit.contains("end_day SwitchCompat [ ]"));
    }

    /**
     * The first "ok" with an empty title shows one error. An end date of yesterday, with the end
     * date switched on, shows another. A valid end date a week ahead then schedules the recording,
     * and renaming it updates the list row.
     */
    @Test
    public void userDefinedScheduleNeedsTitleAndEndNotBeforeStart() throws Exception {
        // LocalDate.now() uses the device's default zone, not UTC like TOMORROW. Its toString
        // gives the ISO yyyy-MM-dd text that the datePicker command types.
        LocalDate today = LocalDate.now();
        String out = StartTest.host("5354", DtvLiveStreamTest.login(true, "5354", "admin", "admin-pass",
                "menu menu_add_recording", "wait", "click ok", "screen", "click \"OK\"",
                "type userdefine_title Harbor special", "click repeat", "click end_day",
                "type datePicker " + today.minusDays(1), "click android:button1", "screen", "click \"OK\"",
                "click end_day_row", "type datePicker " + today.plusDays(7), "click android:button1", "click ok", "wait",
                "menu menu_recording_schedule", "wait", "click \"Channel One - Harbor special\"", "click \"Edit\"", "wait",
                "type userdefine_title Harbor night", "click ok", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("message \"Program title cannot be empty.\""));
        assertTrue(screens[2], screens[2].contains("message \"The end date must be after the start date.\""));
        assertTrue(out, out.contains("(toast \"Recording scheduled.\")"));
        assertTrue(out, out.contains("(toast \"Recording updated.\")"));
        assertTrue(screens[3], screens[3].contains("title AppCompatTextView \"Channel One - Harbor night\""));
        assertFalse(screens[3], screens[3].contains("Harbor special"));
    }

    /**
     * The end date is set to two days ahead and then switched off. A start date five days ahead,
     * later than that end date, is kept in the form and scheduling succeeds.
     */
    @Test
    public void laterStartDateIsTakenWhileTheEndDateIsOff() throws Exception {
        LocalDate today = LocalDate.now();
        String out = StartTest.host("5356", DtvLiveStreamTest.login(true, "5356", "admin", "admin-pass",
                "menu menu_add_recording", "wait", "type userdefine_title Late film", "click repeat", "click end_day",
                "type datePicker " + today.plusDays(2), "click android:button1", "click end_day",
                "click userdefine_start_day", "type datePicker " + today.plusDays(5), "click android:button1", "screen",
                "click ok", "wait"));
        String form = out.substring(out.lastIndexOf("> screen"));
        assertTrue(form, form.contains("userdefine_start_day AppCompatTextView \"" + today.plusDays(5) + "\""));
        assertTrue(out, out.contains("(toast \"Recording scheduled.\")"));
    }

    /**
     * Evening News is scheduled first. Then "Nature Hour" on the second channel is refused, which
     * screens[1] shows as the overlap error. After dismissing it, the spinner picks "Tuner 1" at
     * index 1, and screens[2] shows the no-channels message.
     */
    @Test
    public void overlappingRecordingAndTunerWithoutChannelsShowTheirErrors() throws Exception {
        String out = StartTest.host("5355", DtvLiveStreamTest.login(true, "5355", "admin", "admin-pass",
                "select date 1", "wait", "click \"Evening News\"", "wait", "click ok", "wait",
                "select channel 1", "wait", "select date 1", "wait", "click \"Nature Hour\"", "wait", "click ok", "wait",
                "screen", "click \"OK\"", "click cancel", "select \"Tuner 1\" 1", "wait", "screen"));
        String[] screens = out.split("> screen\n");
        assertTrue(screens[1], screens[1].contains("dialog AlertDialog title \"Error\" message "
                + "\"A recording is already scheduled for this time.\""));
        assertTrue(screens[2], screens[2].contains("message \"No channel list was found. "
                + "Please scan for channels on the server first.\""));
    }

    /** The id of a weekday's check box. */
    private static String day(LocalDate date) {
        // The check box id is the full English weekday name in lower case, for example "friday".
        return date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US).toLowerCase();
    }

    private static String abbreviation(LocalDate date) {
        // The check box label is the short English weekday name, for example "Fri".
        return date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.US);
    }
}
