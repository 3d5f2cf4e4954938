/*
 * Wraps a watch-status response: data holds a WatchState, which holds the last update time and the
 * playback position, parsed from text to an int and 0 when absent.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class WatchStatusVo extends BaseVo {
    WatchState data;

    public WatchState getData() {
        return data;
    }

    public static class WatchState {
        WatchStatus watch_status;

        public WatchStatus getWatchStatus() {
            return watch_status;
        }
    }

    public static class WatchStatus {
        long last_update;
        String position;

        public long getLastUpdate() {
            return last_update;
        }

        public int getPosition() {
            return position != null ? Integer.valueOf(position) : 0;
        }
    }
}
