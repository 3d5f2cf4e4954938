/*
 * Abstract base for grouped listings: subclasses supply getData and a concrete Groups with its
 * list. Group carries the title and preview videos that subclasses such as
 * CollectionListVo.Collection inherit.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public abstract class GroupVo extends BaseVo {
    public abstract Groups getData();

    /**
     * Groups is an abstract inner class, so each instance is bound to an enclosing GroupVo.
     */
    public abstract class Groups {
        int offset;
        int total;

        /**
         * Get the total item count inside
         */
        public int getTotal() {
            return total;
        }

        public int getOffset() {
            return offset;
        }

        public abstract List<Group> getGroups();
    }

    public static class Group {
        private String title;
        private List<PreviewVideo> preview_video;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<PreviewVideo> getPreviewVideos() {
            return preview_video;
        }
    }
}
