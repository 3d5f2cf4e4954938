package com.zalvono.dsvideo.folder;

import com.zalvono.dsvideo.vos.video.FolderContentVo;

/**
 * Receives the folder or video entry tapped in a folder list.
 */
public interface OnFolderItemClickListener {
    void onFolderItemClick(FolderContentVo.FolderContent folderContent);
}
