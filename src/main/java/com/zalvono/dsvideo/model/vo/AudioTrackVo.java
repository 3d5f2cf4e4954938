/*
 * List of audio tracks, each with id, language, track and codec strings and a display label.
 */
package com.zalvono.dsvideo.model.vo;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

import java.io.Serializable;

public class AudioTrackVo {
    TrackInfo[] trackinfo;

    public TrackInfo[] getTracks() {
        return trackinfo;
    }

    public static class TrackInfo implements Serializable {
        String id;
        String language;
        String track;
        String codec;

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

        /**
         * Builds the label from the localized track title. Example: track "1", language "eng",
         * codec "aac" gives the title followed by " 1:eng (aac)"; a null field prints as "null".
         */
        public String getDisplayName() {
            String ret = App.getContext().getString(R.string.track_title) + " " + getTrack() + ":" + getLanguage() + " (" + getCodec() + ")";
            return ret;
        }
    }
}
