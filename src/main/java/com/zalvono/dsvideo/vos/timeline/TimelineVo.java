/*
 * Response wrapper for a timeline: each Timeline pairs a date string with the list of ids under
 * that date. The entries are reached through getData and then getTimeline.
 */
package com.zalvono.dsvideo.vos.timeline;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class TimelineVo extends BaseVo {
    Timelines data;

    public Timelines getData() {
        return data;
    }

    public static class Timelines {
        List<Timeline> time_line;

        public List<Timeline> getTimeline() {
            return time_line;
        }
    }

    public static class Timeline {
        String date;
        List<String> id;

        public String getDate() {
            return date;
        }

        public List<String> getIds() {
            return id;
        }
    }
}
