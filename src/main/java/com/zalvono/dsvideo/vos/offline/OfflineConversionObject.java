/*
 * Models one offline conversion task. It holds an id and a status block with state, owner,
 * progress and time left. It also holds a setting block naming the source file, video profile and
 * audio id, plus extra video and file details. The outer getters reach into setting and
 * setting.additional and return null whenever a link in that chain is null. Callers therefore need
 * no null checks of their own along those paths.
 */
package com.zalvono.dsvideo.vos.offline;

import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.util.ArrayList;
import java.util.List;

public class OfflineConversionObject {
    String id;
    OfflineConversionSetting setting;
    OfflineConversionStatus status;

    public String getId() {
        return id;
    }

    public OfflineConversionStatus getStatus() {
        return status;
    }

    public OfflineConversionSetting getSetting() {
        return setting;
    }

    public OfflineConversionAdditional getAdditional() {
        if (setting == null) {
            return null;
        }
        return setting.additional;
    }

    public VideoV2Vo getVideoVo() {
        // Both setting and additional are checked because video sits two levels down, so a missing
        // link at either level gives null.
        if (setting == null || setting.additional == null) {
            return null;
        }
        return setting.additional.video;
    }

    public VideoVo.FileVo getFileVo() {
        if (setting == null || setting.additional == null) {
            return null;
        }
        return setting.additional.file;
    }

    public VideoVo.FileVo getProducedFileVo() {
        if (setting == null || setting.additional == null) {
            return null;
        }
        return setting.additional.produced_file;
    }

    public String getFileId() {
        if (setting == null) {
            return null;
        }
        return setting.file_id;
    }

    public String getVideoProfile() {
        if (setting == null) {
            return null;
        }
        return setting.video_profile;
    }

    public String getAudioId() {
        if (setting == null) {
            return null;
        }
        return setting.audio_id;
    }

    public static class OfflineConversionStatus {
        /**
         * These are the known state values. getState returns the raw string, so any other value in
         * the data passes through unchanged.
         */
        public static final String STATE_WAIT = "wait";
        public static final String STATE_PROCESS = "process";
        public static final String STATE_STOP = "stop";
        public static final String STATE_DONE = "done";
        public static final String STATE_ERROR = "error";
        String id;
        String state;
        String owner;
        String owner_name;
        float progress;
        int time_left;
        int error;
        /**
         * Starts as an empty list, so getNeedCodecs returns an empty list rather than null unless
         * the field is later replaced with null.
         */
        List<String> need_codecs = new ArrayList<>();

        /**
         * Returns the status block's own id, which is held apart from the outer object's id field.
         */
        public String getConversionId() {
            return id;
        }

        public String getState() {
            return state;
        }

        public String getOwner() {
            return owner;
        }

        public String getOwnerName() {
            return owner_name;
        }

        public float getProgress() {
            return progress;
        }

        public int getTimeLeft() {
            return time_left;
        }

        public int getError() {
            return error;
        }

        public List<String> getNeedCodecs() {
            return need_codecs;
        }
    }

    public static class OfflineConversionSetting {
        String file_id;
        String video_profile;
        String audio_id;
        String audio_codec;
        OfflineConversionAdditional additional;
    }

    public static class OfflineConversionAdditional {
        VideoV2Vo video;
        VideoVo.FileVo file;
        VideoVo.FileVo produced_file;
    }
}
