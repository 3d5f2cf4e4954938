/*
 * Playback error body whose errors object is parsed into total and available counts.
 */
package com.zalvono.dsvideo.vos.controller;

import com.google.gson.Gson;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

public class ControllerPlaybackErrVo extends ErrorCodeVo2 {

    /**
     * Returns null unless errors is a JSON object, and parses a new instance on every call.
     */
    public ControllerPlaybackSubErr getSubError() {
        if (getErrorsObject() == null) {
            return null;
        }

        return new Gson().fromJson(getErrorsObject(), ControllerPlaybackSubErr.class);
    }

    public static class ControllerPlaybackSubErr {
        private int total;
        private int available;

        /**
         * Derived rather than stored: total 5 with available 3 gives 2.
         */
        public int getRestricted() { return total - available; }

        public int getAvailable() { return available; }

        public int getTotal() { return total; }
    }
}
