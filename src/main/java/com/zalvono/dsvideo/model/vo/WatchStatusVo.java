/*
 * Holds a parsed watch status whose position arrives as a string and is read back as an int.
 */
package com.zalvono.dsvideo.model.vo;

public class WatchStatusVo {

    WatchStatus watch_status;

    public WatchStatus getWatchStatus() {
        return watch_status;
    }

    public static class WatchStatus {
        long last_update;
        String position;

        public long getLastUpdate() {
            return last_update;
        }

        public int getPosition() {
            // A null position gives 0; non-numeric text makes Integer.valueOf throw
            // NumberFormatException.
            return position != null? Integer.valueOf(position): 0;
        }
    }
}
