/*
 * Holds the audio format, audio track, subtitle id and device settings shared by transcode
 * parameter types. It is abstract, so these values are only carried through subclass instances,
 * read and written through the paired getters and setters.
 */
package com.zalvono.dsvideo.model.vo.prarms;

public abstract class AbsTranscodeParam {
    private String audio_format;
    /**
     * Being a primitive int, an unset track reads as 0, while the String fields read as null.
     */
    private int audio_track;
    private String subtitle_id;
    private String device;

    public int getAudioTrack() {
        return audio_track;
    }

    public void setAudioTrack(int audio_track) {
        this.audio_track = audio_track;
    }

    public String getSubtitleId() {
        return subtitle_id;
    }

    public void setSubtitleId(String subtitle_id) {
        this.subtitle_id = subtitle_id;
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
