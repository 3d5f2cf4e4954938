package com.zalvono.dsvideo.main.folder;

import com.zalvono.dsvideo.vos.video.PreviewVideo;

import java.util.List;

/**
 * One entry of a library folder as the folder API returns it: a sub-folder (type "folder") or a
 * video file, whose metadata sits in additional.
 */
public class FolderContent implements IFolderItem {
    private static final String TYPE_FOLDER = "folder";

    String id;
    String type;
    String title;
    int file_count;
    Addition additional;
    List<PreviewVideo> preview_video;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Number of files inside a folder entry.
     */
    public int getFileCount() {
        return file_count;
    }

    /**
     * Null when the server sent no additional data.
     */
    public Addition getAdditional() {
        return additional;
    }

    /**
     * Videos shown as the folder's cover; may be null.
     */
    public List<PreviewVideo> getPreviewVideos() {
        return preview_video;
    }

    public boolean isFolder() {
        return TYPE_FOLDER.equals(type);
    }
}
