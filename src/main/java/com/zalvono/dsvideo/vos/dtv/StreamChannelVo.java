/*
 * Response wrapper whose getData yields a StreamChannel, from which callers read the streaming id.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class StreamChannelVo extends BaseVo {
    StreamChannel data;

    public StreamChannel getData() {
        return data;
    }

    public static class StreamChannel {
        String streaming_id;
        String recording_id;

        public String getStreamingId() {
            return streaming_id;
        }
    }
}
