/*
 * Subtitle list response holding raw subtitle paths, with index lookups that return null instead
 * of throwing when data is missing or the index is past the end.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class SubtitleVo extends BaseVo {
    private String[] data;

    public String[] getData() {
        return data;
    }

    public String getSubtitleName(int index) {
        if (data == null) {
            return null;
        }

        if (index >= data.length)
            return null;
        String subtitlePath = data[index];
        // Keeps the text after the last slash, e.g. a/b/c.srt gives c.srt.
        return subtitlePath.substring(subtitlePath.lastIndexOf("/") + 1);
    }

    public String getSubtitlePath(int index) {
        if (data == null) {
            return null;
        }

        if (index >= data.length)
            return null;

        return data[index];
    }
}
