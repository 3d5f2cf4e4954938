/*
 * Holds a video server's capability flags, its version, and a nested set of user privileges. The
 * top-level flag fields are package-private and have no setters, so their values must be assigned
 * by code in the same package or by field-level reflection, such as a deserializer. Privilege is
 * attached separately through its setter.
 */
package com.zalvono.dsvideo.model.vo;

public class VideoStationInfoVo {
    boolean is_manager;
    boolean support_transcode;
    boolean support_dtv_transcode;
    boolean support_hardware_transcode;
    boolean support_software_transcode;
    boolean is_dtv_enabled;
    boolean support_appletv_os;
    String version;
    String version_string;
    /**
     * The explicit false matches Java's default for boolean, so the flag stays false unless
     * something assigns it.
     */
    boolean is_subtitle_search_enabled = false;
    boolean support_remux;
    /**
     * Stays null until setPrivilege is called, so callers of getPrivilege must handle null.
     */
    private Privilege privilege;

    public boolean isManager() {
        return is_manager;
    }

    public boolean isSupportTranscode() {
        return support_transcode;
    }

    public boolean isSupportRemux() {
        return support_remux;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionString() {
        return version_string;
    }

    public boolean isSubtitleSearchEnabled() {
        return is_subtitle_search_enabled;
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
    }

    public boolean isSupportAppletvOS() {
        return support_appletv_os;
    }

    /**
     * Only dtv and renderer can be changed through setters; sharing and offline_conversion start
     * false and are exposed read-only.
     */
    public static class Privilege {
        private boolean sharing = false;
        private boolean offline_conversion = false;
        private boolean dtv;
        private boolean renderer;

        public boolean isDtv() {
            return dtv;
        }

        public void setDtv(boolean dtv) {
            this.dtv = dtv;
        }

        public boolean isRenderer() {
            return renderer;
        }

        public void setRenderer(boolean renderer) {
            this.renderer = renderer;
        }

        public boolean getIsSharing() {
            return sharing;
        }

        public boolean canOfflineConversion() {
            return offline_conversion;
        }
    }
}
