/*
 * Timeline of date strings, each paired with the ids listed under that date; either list may be
 * null.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class TimelineVo {

    List<Timeline> time_line;

    public List<Timeline> getTimeline(){
        return time_line;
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
