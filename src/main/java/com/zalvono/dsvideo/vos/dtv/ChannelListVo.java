/*
 * Response wrapper for a channel listing: getData yields a Channels page whose array holds Channel
 * entries, and each Channel can carry the ProgramListVo.Program attached to it. The classes never
 * assign their own fields and only read them out through getters.
 */
package com.zalvono.dsvideo.vos.dtv;

import com.zalvono.dsvideo.vos.BaseVo;

public class ChannelListVo extends BaseVo {
    Channels data;

    public Channels getData() {
        return data;
    }

    public static class Channels {
        Channel[] channels;
        /**
         * total and offset describe the page, but only total has a getter here.
         */
        int total;
        int offset;
        boolean dongle_ready;

        public Channel[] getChannels() {
            return channels;
        }

        public boolean getDongleReady() {
            return dongle_ready;
        }

        public int getTotal() {
            return total;
        }
    }

    public static class Channel {
        String id;
        String channel;
        String title;
        ProgramListVo.Program program;

        public String getChannel() {
            return channel;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public ProgramListVo.Program getProgram() {
            return program;
        }

        /**
         * toString returns the title, so a Channel shown through its string form displays the
         * title, or null when it is absent.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
