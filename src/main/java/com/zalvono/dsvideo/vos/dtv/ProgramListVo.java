/*
 * Models a program guide page: Programs holds one day's list of Program entries along with paging
 * and day details. Program is Serializable, so it can be passed as a serialized object. It is also
 * Comparable, so lists of programs can be sorted by the leading digits of their schedule string.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

import java.io.Serializable;
import java.util.List;

public class ProgramListVo extends BaseVo {
    Programs data;

    public Programs getData() {
        return data;
    }

    public static class Programs {
        int start;
        int total;
        int weekday;
        String id;
        String day;
        String timezone;
        List<Program> programs;
        int remain_days;

        public String getDay() {
            return day;
        }

        public String getId() {
            return id;
        }

        public List<Program> getPrograms() {
            return programs;
        }

        public int getRemainDays() {
            return remain_days;
        }
    }

    public static class Program implements Comparable<Program>, Serializable {
        /**
         * A fixed serialVersionUID keeps the stream class identity stable across recompiles, and
         * changing it makes earlier serialized Program objects fail to deserialize.
         */
        private static final long serialVersionUID = -8673872534819758870L;
        String title;
        String description;
        String schedule;
        int duration;
        boolean finalprogram;
        String start_time;
        int status;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSchedule() {
            return schedule;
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

        // Orders by the first four digits of the schedule once colons are removed
        @Override
        public int compareTo(Program program) {
            // A schedule of "21:30" becomes "2130" and gives 2130, while "08:15" becomes "0815"
            // and gives 815, so the result is 1315 and the first program sorts later. Both
            // schedules must be non-null and keep at least four digit characters after the colons
            // are removed. Otherwise this throws NullPointerException,
            // StringIndexOutOfBoundsException or NumberFormatException.
            return Integer.valueOf(schedule.replace(":", "").substring(0, 4)) - Integer.valueOf(program.getSchedule()
                    .replace(":", "").substring(0, 4));
        }
    }
}
