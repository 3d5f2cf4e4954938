/*
 * Group listing response whose groups arrive under either a program or a channel list; getGroups
 * prefers program, then channel, and returns null when neither is set.
 */
package com.zalvono.dsvideo.vos.video;

import java.util.List;

public class RecordingGroupVo extends GroupVo {
    Channel data;

    @Override
    public Groups getData() {
        return data;
    }

    public class Channel extends Groups {
        List<Group> program;
        List<Group> channel;

        @Override
        public List<Group> getGroups() {
            if (program != null) {
                return program;
            } else if (channel != null) {
                return channel;
            } else {
                return null;
            }
        }
    }
}
