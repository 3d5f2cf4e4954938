/*
 * Callback that receives the folder item a user taps in a list.
 */
package com.zalvono.dsvideo.folder;

import com.zalvono.dsvideo.main.folder.FolderContent;

public interface OnFolderItemClickListener {
    void onFolderItemClick(FolderContent folderContent);
}
