/*
 * Lets a folder fragment give the adapter behind its list a new folder content list and make it
 * redraw.
 */
package com.zalvono.dsvideo.folder;

import com.zalvono.dsvideo.vos.video.FolderContentVo;

import java.util.List;

public interface FolderAdapter {
    void setFolderContentList(List<FolderContentVo.FolderContent> contentList);
    void notifyDataSetChanged();
}
