/*
 * Response wrapper for saved playback settings, parameterized with ErrorCodeVo2 through BaseVo2,
 * exposing a subtitle id and audio track index.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

public class PlaybackSettingVo extends BaseVo2<ErrorCodeVo2> {
    public static String INIT_STATE = "__init_state__";
    PlaybackSetting data;

    public PlaybackSetting getPlaybackSetting() {
        return data;
    }

    public static class PlaybackSetting {
        /**
         * Starts as INIT_STATE, so a subtitle id that was never filled in can be told apart from
         * null or a real id.
         */
        String subtitle_id = INIT_STATE;
        int audio_track;

        public String getSubtitleId() {
            return subtitle_id;
        }

        public int getAudioTrack() {
            return audio_track;
        }
    }
}
