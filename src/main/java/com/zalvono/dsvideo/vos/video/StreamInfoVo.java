/*
 * Base-response wrapper that carries one StreamInfo as its data payload.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class StreamInfoVo extends BaseVo {
    private StreamInfo data;

    public StreamInfo getData() {
        return data;
    }
}
