/*
 * Builds a page of GroupItems from a GroupListVo by converting each GroupVo in order, with the
 * same group and video type, and copying the page's offset and total.
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.model.vo.GroupListVo;
import com.zalvono.dsvideo.model.vo.GroupVo;

import java.util.List;

public class GroupItems extends GeneralItems<GroupItem> {
    public static GroupItems createFromGroupListVo(GroupListVo groupListVo, String groupType, String videoType) {
        GroupItems items = new GroupItems();
        List<GroupVo> groups = groupListVo.getGroups();
        for (GroupVo group : groups) {
            GroupItem item = GroupItem.createFromGroupVo(group, groupType, videoType);
            items.addItem(item);
        }

        items.offset = groupListVo.getOffset();
        items.total = groupListVo.getTotal();
        return items;
    }
}
