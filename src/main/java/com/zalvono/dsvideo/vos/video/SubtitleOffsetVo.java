/*
 * Reads a subtitle offset response and converts the raw offset into whole units with its sign
 * flipped.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

public class SubtitleOffsetVo extends BaseVo2<ErrorCodeVo2> {
    //{"success":true,"data":{"offset":-700}}
    SubtitleOffset data;

    /**
     * Returns 0 when the payload is absent.
     */
    public double getOffset() {
        if (data != null) {
            return data.getOffset();
        } else {
            return 0;
        }
    }

    public class SubtitleOffset {
        double offset;

        public double getOffset() {
            // Divides by -1000, so the example -700 becomes 0.7.
            return offset / -1000.0f;
        }
    }
}
