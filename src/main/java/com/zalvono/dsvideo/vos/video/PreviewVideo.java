/*
 * One preview entry inside a group, holding its id, a type string and optional VideoItem
 * additional details.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.VideoItem;

/**
 * Preview video of {@link GroupVo}
 */
public class PreviewVideo {
    String type;
    String id;
    VideoItem.Additional additional;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public VideoItem.Additional getAdditional() {
        return additional;
    }
}
