/*
 * Response wrapper for a page of folder contents. data and its list start non-null, so a wrapper
 * whose data is never replaced still gives an empty page with offset and total zero.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.main.folder.FolderContent;
import com.zalvono.dsvideo.vos.BaseVo;

import java.util.ArrayList;
import java.util.List;

public class FolderContentVo extends BaseVo {
    FolderContents data = new FolderContents();

    public FolderContents getData() {
        return data;
    }

    public static class FolderContents {
        int offset = 0;
        int total = 0;
        List<FolderContent> objects = new ArrayList<FolderContent>();

        public List<FolderContent> getFolderContents() {
            // A null list is replaced with a fresh empty one that is kept, so callers can add to
            // the returned list and see it again on the next call.
            if (objects == null) {
                objects = new ArrayList<FolderContent>();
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
}
