package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class UserDefineScheduleVo extends BaseVo {
    UserDefineSchedule data;

    public UserDefineSchedule getData() {
        return data;
    }

    /**
     * One user-defined schedule, with the field names create_userdefine sends. Dates and times are
     * the raw strings received; an end date of "1" means a repeat without end.
     */
    public static class UserDefineSchedule {
        String title;
        String description;
        String start_date;
        String start_time;
        String duration;
        boolean is_repeat;
        String weekdaystatus;
        String end_date;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getStartDate() {
            return start_date;
        }

        public String getStartTime() {
            return start_time;
        }

        public String getDuration() {
            return duration;
        }

        public boolean isRepeat() {
            return is_repeat;
        }

        public String getWeekdaystatus() {
            return weekdaystatus;
        }

        public String getEndDate() {
            return end_date;
        }
    }
}
