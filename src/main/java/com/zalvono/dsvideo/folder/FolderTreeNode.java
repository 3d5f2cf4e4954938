/*
 * Pairs one section header with the folder items listed under it.
 */
package com.zalvono.dsvideo.folder;

import com.zalvono.dsvideo.vos.video.FolderContentVo;

import java.util.ArrayList;
import java.util.List;

public class FolderTreeNode {
    FolderSectionItem parent;
    List<FolderContentVo.FolderContent> children = new ArrayList<>();
}
