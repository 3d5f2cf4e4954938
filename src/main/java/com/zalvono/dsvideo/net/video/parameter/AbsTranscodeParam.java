/*
 * Carries the transcoding options shared by its subclasses: an audio track number, a subtitle id,
 * a device and an audio format. Each one is a plain mutable field with a getter and setter and no
 * checks, so the track starts at 0 and the strings at null until set.
 */
package com.zalvono.dsvideo.net.video.parameter;

public abstract class AbsTranscodeParam {
    private int audio_track;
    private String subtitle_id;
    private String device;
    private String audio_format;


    public int getAudioTrack() {
        return audio_track;
    }

    public void setAudioTrack(int audioTrack) {
        this.audio_track = audioTrack;
    }

    public String getSubtitleId() {
        return subtitle_id;
    }

    public void setSubtitleId(String subtitleId) {
        this.subtitle_id = subtitleId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getAudioFormat() {
        return audio_format;
    }

    public void setAudioFormat(String audio_format) {
        this.audio_format = audio_format;
    }
}
