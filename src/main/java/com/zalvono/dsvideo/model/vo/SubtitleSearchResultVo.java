/*
 * Subtitle search results, each naming a file, its language, the plugin that found it and whether
 * it is already downloaded. Only the downloaded flag can change after the object is built.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class SubtitleSearchResultVo {
    private List<SubtitleSearchObject> subtitles;

    public List<SubtitleSearchObject> getSubtitles() {
        return subtitles;
    }

    public static class SubtitleSearchObject {
        private boolean downloaded;
        private String filename;
        private String id;
        private String subtitle_id;
        private String language;
        private String language_id;
        private String plugin_id;
        private String plugin_title;

        /**
         * Returns the id field, not subtitle_id.
         */
        public String getDownloadId(){
            return id;
        }

        public String getPluginId(){
            return plugin_id;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public String getFileName() {
            return filename;
        }

        public String getLanguageId() {
            return language_id;
        }

        public String getpluginTitle() {
            return plugin_title;
        }

        /**
         * Example: plugin title "Sub", language id "eng" and file "a.srt" give "[Sub - eng]a.srt".
         */
        public String getDisplayName() {
            return "[" + plugin_title + " - " + language_id + "]" + filename;
        }

        /**
         * Lets callers mark an entry once its download is done, without building a new result.
         */
        public void setDownloaded(boolean downloaded){
            this.downloaded = downloaded;
        }
    }
}
