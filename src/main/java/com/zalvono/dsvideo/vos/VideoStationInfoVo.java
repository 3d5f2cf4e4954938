/*
 * Server info response whose data carries role and capability flags, two version strings and a
 * Privilege object of feature switches. Info and Privilege are static nested classes, so they can
 * be created without an outer instance. Setters let callers replace the privilege object and
 * change its dtv and renderer flags.
 */
package com.zalvono.dsvideo.vos;

public class VideoStationInfoVo extends BaseVo{

    Info data;

    public Info getData (){
        return data;
    }

    /**
     * Every field except privilege is read-only here and has no setter.
     */
    public static class Info{
        boolean is_manager;
        boolean support_transcode;
        boolean support_remux;
        boolean is_subtitle_search_enabled = false;
        String version;
        String version_string;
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

        public boolean isSubtitleSearchEnabled() { return is_subtitle_search_enabled; }

        public Privilege getPrivilege() {
            return privilege;
        }

        /**
         * The only setter on Info, so privilege is the one part of Info callers can swap after it
         * is filled.
         */
        public void setPrivilege(Privilege privilege) {
            this.privilege = privilege;
        }
    }

    /**
     * dtv and renderer have setters, while sharing and offline_conversion can only be read.
     */
    public static class Privilege {
        private boolean dtv;
        private boolean renderer;
        private boolean sharing = false;
        private boolean offline_conversion = false;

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
