/*
 * This callback receives one page of folder content or an integer error code.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.vos.video.FolderContentVo;

public interface OnLoadFolderContentListener {
    void onLoadFolderContent(FolderContentVo folderContent);
    void onGetError(int errCode);
}
