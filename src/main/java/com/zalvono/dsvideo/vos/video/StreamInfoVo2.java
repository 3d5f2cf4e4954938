/*
 * Carries the same StreamInfo payload in the BaseVo2 response type, typed with ErrorCodeVo2
 * errors.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

public class StreamInfoVo2 extends BaseVo2<ErrorCodeVo2> {
    private StreamInfo data;

    public StreamInfo getData() {
        return data;
    }
}
