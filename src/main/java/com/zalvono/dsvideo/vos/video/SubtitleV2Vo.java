/*
 * Models a subtitle-list response as an array of SubtitleV2 tracks and builds a readable label for
 * each one. getDisplayTitle picks the naming rule by whether the track is embedded in the video or
 * is an outer file.
 */
package com.zalvono.dsvideo.vos.video;

import android.text.TextUtils;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.vos.BaseVo;

public class SubtitleV2Vo extends BaseVo {
    private SubtitleV2[] data;

    public SubtitleV2[] getData() {
        return data;
    }

    public static class SubtitleV2 {
        boolean embedded;
        String format;
        String id;
        String lang;
        boolean need_preview;
        String title;

        public boolean isEmbedded() {
            return embedded;
        }

        public String getFormat() {
            return format;
        }

        public String getId() {
            return id;
        }

        private String getLang() {
            return lang;
        }

        public boolean isNeedPreview() {
            return need_preview;
        }

        private String getTitle() {
            return title;
        }

        public String getDisplayTitle(){
            if (isEmbedded()){
                return  getInnerSubtitleName();
            }else{
                return  getOuterSubtitleName();
            }
        }
        /**
         * For outer files the language wins; otherwise the id is treated as a path and only its
         * last segment is kept, e.g. /video/subs/movie.srt gives movie.srt. An id without a slash
         * is returned whole, since lastIndexOf gives -1 and the substring starts at 0.
         */
        private String getOuterSubtitleName() {
            String subtitleName;
            if (!TextUtils.isEmpty(getLang())) {
                subtitleName = getLang();
            } else {
                String subtitlePath = getId();
                subtitleName = subtitlePath.substring(subtitlePath.lastIndexOf("/") + 1);
            }
            return subtitleName;
        }


        /**
         * Embedded tracks fall back from title to language, then to the localized track label
         * followed by the id, such as the label and then #2.
         */
        private String getInnerSubtitleName() {
            String subtitleName;
            if (!TextUtils.isEmpty(getTitle())) {
                subtitleName = getTitle();
            } else if (!TextUtils.isEmpty(getLang())) {
                subtitleName = getLang();
            } else {
                subtitleName = String.format("%s #%s", App.getContext().getString(R.string.track_title), getId());
            }
            return subtitleName;
        }
    }
}
