/*
 * Response wrapper for audio tracks: getData yields AudioTracks, whose getTracks returns the raw
 * TrackInfo array. Each entry gives an id, language, track, codec and integer channel value.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.io.Serializable;

public class AudioTrackVo extends BaseVo {
    AudioTracks data;

    public AudioTracks getData() {
        return data;
    }

    public static class AudioTracks {
        TrackInfo[] trackinfo;

        public TrackInfo[] getTracks() {
            return trackinfo;
        }
    }

    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape, and changing
     * the fields breaks reading instances serialized earlier.
     */
    public static class TrackInfo implements Serializable {
        String id;
        String language;
        String track;
        String codec;
        int channel;

        public String getId() {
            return id;
        }

        public String getLanguage() {
            return language;
        }

        public String getTrack() {
            return track;
        }

        public String getCodec() {
            return codec;
        }

        public int getChannel() {
            return channel;
        }
    }
}
