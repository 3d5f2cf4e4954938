/*
 * A display model for one entry of a folder listing, built by createFolderItem from a
 * FolderContent. The factory copies the entry's fields and asks WebApiConnectionManager for poster
 * URLs: one for the entry's own video and one for each preview video. isFolder tells folder
 * entries apart from other entries by comparing the type with "folder".
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.model.vo.FolderContent;
import com.zalvono.dsvideo.model.vo.PreviewVideo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class FolderItem {
    public static final String FOLDER = "folder";

    String type;
    String folderId;
    int    fileCount;
    String title;
    String videoType;
    float  watchRatio;
    String videoId;
    String posterUrl;
    /**
     * Stays null when the source has no preview list. It is an empty list when the source list is
     * empty, so callers must handle both.
     */
    List<String> previewUrls;

    public static FolderItem createFolderItem(FolderContent content, String videoType) {
        FolderItem folderItem = new FolderItem();
        folderItem.type = content.getType();
        folderItem.folderId = content.getId();
        folderItem.title = content.getTitle();
        folderItem.videoType = videoType;
        folderItem.fileCount = content.getFileCount();
        folderItem.watchRatio = content.getWatchRatio();
        folderItem.videoId = content.getVideoId();
        // The poster URL is built from the entry's video id and the video type passed in, not from
        // the folder id.
        folderItem.posterUrl = WebApiConnectionManager.getInstance().getPosterUri(folderItem.videoId, videoType);

        List<PreviewVideo> previewVideos = content.getPreviewVideos();
        if (previewVideos != null) {
            folderItem.previewUrls = new ArrayList<>();
            // Preview URLs keep the order of the preview videos and are resolved with the same
            // video type as the poster.
            for (int i = 0; i < previewVideos.size(); i++) {
                PreviewVideo pv = previewVideos.get(i);
                folderItem.previewUrls.add(WebApiConnectionManager.getInstance().getPosterUri(pv.getId(), videoType));
            }
        }
        return folderItem;
    }

    public String getType() {
        return type;
    }

    public boolean isFolder() {
        return FOLDER.equals(type);
    }

    public String getFolderId() {
        return folderId;
    }

    public String getTitle() {
        return title;
    }

    public int getFileCount() {
        return fileCount;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getVideoId() {
        return videoId;
    }

    public float getWatchRatio() {
        return watchRatio;
    }

    /**
     * Only a watch ratio of exactly 0 counts as unwatched. Any progress above 0, however small,
     * returns false.
     */
    public boolean isUnWatched() {
        return watchRatio == 0;
    }

    public List<String> getPreviewUrls() {
        return previewUrls;
    }

    public String getPosterUrl() {
        return posterUrl;
    }
}
