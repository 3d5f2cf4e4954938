/*
 * Subtitle and audio-track choice for playback; subtitle_id starts at a sentinel so an untouched
 * setting can be told from an explicit one.
 */
package com.zalvono.dsvideo.model.vo;

import android.text.TextUtils;

public class PlaybackSettingVo {
    private String subtitle_id;
    private String audio_track;

    public static final String AUTO_DOWNLOAD_SUBTITLE_ID = "discover";
    private static final String INIT_STATE = "__init_state__";

    public PlaybackSettingVo(){
        subtitle_id = INIT_STATE;
    }

    public String getSubtitleId() {
        return subtitle_id;
    }

    /**
     * Any non-empty id, the sentinel included, counts as showing subtitles; null or empty means
     * off.
     */
    public boolean isShowSubtitle() {
        return !TextUtils.isEmpty(subtitle_id);
    }

    public boolean neverSelectSubtitle(){
        return INIT_STATE.equals(subtitle_id);
    }

    public String getAudioTrack() {
        return audio_track;
    }

}
