package com.zalvono.dsvideo.model.vo;

public class TrackInfoVo {
    private VideoInfo[] video;
    private AudioInfo[] audio;

    /**
     * Exposes only the first video entry, or an empty one (null profile) when there is none; the
     * audio array is parsed but has no getter.
     */
    public VideoInfo getVideo() {
        return video == null || video.length == 0 ? new VideoInfo() : video[0];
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
