package com.zalvono.dsvideo.model.vo;

public class TrackInfoVo {
    private VideoInfo[] video;
    private AudioInfo[] audio;

    /**
     * Exposes only the first video entry; the audio array is parsed but has no getter.
     */
    public VideoInfo getVideo() {
        return video[0];
    }

    public static class VideoInfo {
        String profile;

        public String getProfile() {
            return profile;
        }
    }

    public static class AudioInfo {

    }
}
