/*
 * Response wrapper for one repeating schedule: getData yields a RepeatScheduleVo with its channel
 * name, title, start and end date strings, and a weekday status.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class RepeatScheduleInfoVo extends BaseVo {
    RepeatScheduleVo data;

    public RepeatScheduleVo getData() {
        return data;
    }

    public static class RepeatScheduleVo {
        String channel_name;
        String description;
        int duration;
        String end_date;
        String id;
        boolean isweekly;
        String start_date;
        String start_time;
        String title;
        /**
         * The weekday status stays the raw string from the data, and getWeekDayStatus returns it
         * without any parsing.
         */
        String weekdaystatus;

        public String getChannelName() {
            return channel_name;
        }

        public String getEndDate() {
            return end_date;
        }

        public String getStartDate() {
            return start_date;
        }

        public String getTitle() {
            return title;
        }

        public String getWeekDayStatus() {
            return weekdaystatus;
        }
    }
}
