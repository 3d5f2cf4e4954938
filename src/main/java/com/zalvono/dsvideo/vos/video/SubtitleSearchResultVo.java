/*
 * Models a subtitle search response: the data payload holds a list of SubtitleSearchObject
 * entries, each describing one found subtitle with its plugin, language, file name and whether it
 * is already downloaded.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class SubtitleSearchResultVo extends BaseVo {
    private SubtitleSearchResult data;

    public SubtitleSearchResult getData() {
        return data;
    }

    public static class SubtitleSearchObject {
        private String id;
        private String plugin_id;
        private String plugin_title;
        private String language;
        private String filename;
        private String language_id;
        private String subtitle_id;
        private boolean downloaded;

        /**
         * The entry's id field is exposed as the download identifier; subtitle_id and language are
         * stored but have no getter here.
         */
        public String getDownloadId() {
            return id;
        }

        public String getPluginId() {
            return plugin_id;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public String getFileName() {
            return filename;
        }
        public String getLanguageId(){
            return  language_id;
        }

        public String getpluginTitle(){
            return plugin_title;
        }
    }

    public static class SubtitleSearchResult {
        private List<SubtitleSearchObject> subtitles;

        /**
         * Returns null if the list was never set.
         */
        public List<SubtitleSearchObject> getSubtitles() {
            return subtitles;
        }
    }
}
