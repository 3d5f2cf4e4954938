/*
 * Response wrapper listing failed offline conversions, each pairing an id with an integer error
 * code.
 */
package com.zalvono.dsvideo.vos.offline;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class OfflineConversionErrorVo extends BaseVo {
    Tasks data;

    public static class Tasks {
        List<OfflineConversion> errors;
    }

    public static class OfflineConversion {
        String id;
        int error;

        public String getId() {
            return id;
        }

        public int getError() {
            return error;
        }
    }

    public List<OfflineConversion> getTasks() {
        // Reads data.errors directly, so it throws NullPointerException when data is null.
        return data.errors;
    }
}
