package com.zalvono.dsvideo.model.vo.prarms;

/**
 * Settings for opening a transcoded HLS stream: the shared transcode fields plus the quality
 * profile and whether to force the transcoding engine open.
 */
public class HlsParam extends AbsTranscodeParam {
    private String profile;
    private boolean force_open_vte;

    public HlsParam() {
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setForceOpenVte(boolean forceOpenVte) {
        this.force_open_vte = forceOpenVte;
    }
}
