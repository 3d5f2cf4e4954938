/*
 * Builds a page of FolderItems from a FolderContentVo by converting each FolderContent in order
 * with FolderItem.createFolderItem and copying the page's offset and total.
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.model.vo.FolderContent;
import com.zalvono.dsvideo.model.vo.FolderContentVo;

import java.util.List;

public class FolderItems extends GeneralItems<FolderItem> {
    public static FolderItems createFromFolderContent(FolderContentVo folderContentVo, String videoType) {
        FolderItems items = new FolderItems();
        List<FolderContent> folderContents = folderContentVo.getFolderContents();
        for (FolderContent content : folderContents) {
            FolderItem item = FolderItem.createFolderItem(content, videoType);
            items.addItem(item);
        }
        // Offset and total are copied from the response rather than counted, so total can exceed
        // the number of items on this page.
        items.offset = folderContentVo.getOffset();
        items.total = folderContentVo.getTotal();

        return items;
    }
}
