/*
 * Response wrapper for tuners: getData yields a TunerList of Tuner entries. Each Tuner reaches its
 * current recording and streaming ids through Additional and then ChannelStatus. Every getter
 * returns its field with no default, so each step of tuner.getAdditional().getChannelStatus() may
 * be null.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class TunerListVo extends BaseVo {
    TunerList data;

    public TunerList getData() {
        return data;
    }

    public static class TunerList {
        int total;
        Tuner[] tuners;

        public Tuner[] getTuners() {
            return tuners;
        }

        /**
         * total is returned as given and is not computed from the length of the tuners array.
         */
        public int getTotal() {
            return total;
        }
    }

    public static class Tuner {
        String id;
        String title;
        Additional additional;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Additional getAdditional() {
            return additional;
        }
    }

    public static class Additional {
        ChannelStatus channel_status;

        public ChannelStatus getChannelStatus() {
            return channel_status;
        }
    }

    public static class ChannelStatus {
        String recording_id;
        String streaming_id;

        public String getRecordingId() {
            return recording_id;
        }

        public String getStreamingId() {
            return streaming_id;
        }
    }
}
