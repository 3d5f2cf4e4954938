package com.zalvono.dsvideo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A home video library's timeline tab (TimelineRowsFragment): the server's recording days
 * (WCM getHomeVideoTimeline) grouped by month into rows, each holding its videos in date order;
 * the refresh orb loads them again in place of the old rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvTimelineTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void timelineRowsHoldEachMonthsVideos() throws Exception {
        String out = TvStartTest.tv("5651", TvStartTest.login("5651", "admin", "admin-pass",
                "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "wait", "click \"Timeline\"",
                "wait", "click orb_refresh", "wait", "screen"));
        String timeline = out.substring(out.lastIndexOf("> screen"));
        assertTrue(timeline, timeline.contains("tv_title TextView \"Home Videos\""));
        assertTrue(timeline, timeline.contains("container_list VerticalGridView (2 items)"));
        assertTrue(timeline, timeline.matches("(?s).*row_header RowHeaderView \"2023-03-02\".*\\(1 items\\).*\"Birthday\""
                + ".*row_header RowHeaderView \"2022-07-14 - 2022-07-20\".*\\(2 items\\).*\"Beach Day\".*\"Beach Evening\".*"));
        assertFalse(timeline, timeline.contains("Old Tapes"));                                   // another library
    }
}
