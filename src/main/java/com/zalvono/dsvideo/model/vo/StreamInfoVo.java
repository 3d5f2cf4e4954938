/*
 * Holds a stream id and the format string that goes with it.
 */
package com.zalvono.dsvideo.model.vo;

public class StreamInfoVo {
    private String stream_id;
    private String format;

    public String getFormat() {
        return format;
    }

    public String getStreamId() {
        return stream_id;
    }
}
