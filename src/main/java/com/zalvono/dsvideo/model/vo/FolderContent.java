/*
 * Holds one folder-view entry with its preview videos and an optional additional block. That block
 * carries a watched ratio and the matching video metadata. getWatchRatio and getVideoId read
 * through it and fall back to 0 and null when it or its metadata is absent.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class FolderContent {

    String id, type, title;
    String path, sharepath;
    int file_count;

    Addition additional;

    List<PreviewVideo> preview_video;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getFileCount() {
        return file_count;
    }

    public Addition getAddition(){
        return additional;
    }

    public float getWatchRatio(){
        if (additional != null){
            return additional.getWatchedRatio();
        }
        return 0.0F;
    }

    public String getVideoId(){
        if(additional != null && additional.getVideo() != null){
            return additional.getVideo().getId();
        }
        return null;
    }

    public List<PreviewVideo> getPreviewVideos() {
        return preview_video;
    }

    public static class Addition{
        float watched_ratio;
        VideoV2Vo metadata;

        public VideoV2Vo getVideo(){
            return metadata;
        }

        public float getWatchedRatio(){
            return watched_ratio;
        }
    }
}
