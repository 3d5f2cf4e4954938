/*
 * Titled group of preview videos whose poster URLs come from the shared WebApiConnectionManager.
 */
package com.zalvono.dsvideo.model.vo;

import android.text.TextUtils;

import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class GroupVo {

    private String title;
    private List<PreviewVideo> preview_video;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<PreviewVideo> getPreviewVideos() {
        return preview_video;
    }

    /**
     * Returns null when no preview list exists, otherwise one URL per entry in list order. An
     * entry with an empty or null type falls back to defaultVideoType: type "" with default
     * "movie" requests the "movie" poster for that id.
     */
    public List<String> getPreviewUrls(String defaultVideoType) {
        List<String> posterList;
        if (preview_video == null) {
            posterList = null;
        } else {
            posterList = new ArrayList<>();
            for (int i = 0; i < preview_video.size(); i++) {
                PreviewVideo pv = preview_video.get(i);
                String videoType = TextUtils.isEmpty(pv.getType()) ? defaultVideoType : pv.getType();
                String url = WebApiConnectionManager.getInstance().getPosterUri(pv.getId(), videoType);
                posterList.add(url);
            }
        }
        return posterList;
    }
}
