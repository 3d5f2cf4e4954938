/*
 * Response wrapper whose getData yields a LiveStream holding the stream id, its format string and
 * an array of extra Url entries.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class LiveStreamVo extends BaseVo {
    LiveStream data;

    public LiveStream getData() {
        return data;
    }

    public static class LiveStream {
        String format;
        Url[] additional;
        String stream_id;

        public String getStreamId() {
            return stream_id;
        }

        public String getFormat() {
            return format;
        }
    }

    public static class Url {
        String url;
    }
}
