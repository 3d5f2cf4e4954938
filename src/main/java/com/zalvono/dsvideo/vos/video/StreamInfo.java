/*
 * Holds a stream's format and stream id as read from a response.
 */
package com.zalvono.dsvideo.vos.video;

public class StreamInfo {
    private String format;
    private String stream_id;

    public String getFormat() {
        return format;
    }

    public String getStreamId() {
        return stream_id;
    }
}
