/*
 * A group entry holding a title, the group type given by the caller and preview URLs, built from a
 * GroupVo by createFromGroupVo. The preview URLs come from the GroupVo for the given video type,
 * and the title can be replaced later with setTitle.
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.model.vo.GroupVo;

import java.util.List;

public class GroupItem {
    private String title;
    private String groupType;
    private List<String> previewUrls;

    public static GroupItem createFromGroupVo(GroupVo groupVo, String groupType, String videoType) {
        GroupItem item = new GroupItem();
        item.title = groupVo.getTitle();
        item.groupType = groupType;
        item.previewUrls = groupVo.getPreviewUrls(videoType);
        return item;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<String> getPreviewUrls() {
        return previewUrls;
    }
}
