/*
 * Page of folder entries with a total count and start offset; getFolderContents replaces a null
 * list with an empty one, so it never returns null.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolderContentVo {
    int total = 0;
    int offset = 0;

    List<FolderContent> objects = new ArrayList<>();

    public List<FolderContent> getFolderContents() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }
}
