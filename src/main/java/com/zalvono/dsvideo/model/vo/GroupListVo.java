/*
 * Holds one page of groups with its total and offset.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class GroupListVo {
    List<GroupVo> channel;
    List<GroupVo> program;
    int total, offset;

    /**
     * The program list wins when both are set, and even an empty non-null program list hides
     * channel; null when neither is set.
     */
    public List<GroupVo> getGroups(){
        if(program != null){
            return program;
        }else if(channel != null){
            return channel;
        }
        return null;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }

}
