/*
 * Response wrapper for a list of schedules: getData yields a SchedulesVo whose list holds
 * ScheduleVo entries. Each entry exposes its channel, title, start, duration and status. Its
 * description can be overwritten by callers through the setter.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class ScheduleListVo extends BaseVo {
    SchedulesVo data;

    public SchedulesVo getData() {
        return data;
    }

    public static class SchedulesVo {
        int total;
        int start;
        List<ScheduleVo> schedules;

        public List<ScheduleVo> getSchedules() {
            return schedules;
        }
    }

    public static class ScheduleVo {
        String title;
        String channel_name;
        int duration;
        boolean is_userdefine;
        String id;
        String start;
        int status;
        String description;
        int weekday;
        String primeid;
        String start_time;

        public String getChannelName() {
            return channel_name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getDuration() {
            return duration;
        }

        public String getId() {
            return id;
        }

        public String getStart() {
            return start;
        }

        public String getStartDay() {
            // Takes the first ten characters of start, so a 19-character start yields characters 0
            // to 9. A start shorter than ten characters throws StringIndexOutOfBoundsException,
            // and a null start throws NullPointerException.
            return start.substring(0, 10);
        }

        public String getStartTime() {
            return start_time;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public boolean isUserDefine() {
            return is_userdefine;
        }
    }
}
