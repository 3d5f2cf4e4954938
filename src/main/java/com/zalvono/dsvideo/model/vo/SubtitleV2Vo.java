/*
 * Describes one subtitle track and builds its label. Embedded tracks prefer the title, then the
 * language, then a localized track label with the id. External tracks use the language or the last
 * segment of the id.
 */
package com.zalvono.dsvideo.model.vo;

import android.text.TextUtils;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

public class SubtitleV2Vo {
    boolean need_preview, embedded;
    String title, lang, format, id;

    public boolean isEmbedded() {
        return embedded;
    }

    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public boolean isNeedPreview() {
        return need_preview;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitleName() {
        if(isEmbedded()) {
            return getInnerSubtitleName();
        }else{
            return getOuterSubtitleName();
        }
    }

    /**
     * Example: with no language and id "subs/ep1.srt" the name is "ep1.srt". An id without a slash
     * gives lastIndexOf -1, so the whole id is returned.
     */
    private String getOuterSubtitleName(){
        if(!TextUtils.isEmpty(getLang())){
            return getLang();
        }else{
            String id = getId();
            return id.substring(id.lastIndexOf("/")+1);
        }
    }

    private String getInnerSubtitleName(){
        if(!TextUtils.isEmpty(getTitle())){
            return getTitle();
        }else if(!TextUtils.isEmpty(getLang())){
            return getLang();
        }else{
            // Example: a track with id "3" and no title or language becomes the localized
            // track-title string followed by " #3".
            return String.format("%s #%s", App.getContext().getString(R.string.track_title), getId());
        }
    }
}
