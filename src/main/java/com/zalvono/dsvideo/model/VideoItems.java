/*
 * Builds a list of VideoItem objects from a video list response, converting each video in order
 * with the caller's fallback type and copying the response's offset and total into the inherited
 * fields.
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.model.vo.VideoListV2Vo;
import com.zalvono.dsvideo.model.vo.VideoV2Vo;

public class VideoItems extends GeneralItems<VideoItem> {
    public static VideoItems createFromVideoListV2Vo(VideoListV2Vo videoListV2Vo, String type) {
        VideoItems videoItems = new VideoItems();

        for (VideoV2Vo videoV2Vo : videoListV2Vo.getVideos()) {
            VideoItem videoItem = VideoItem.createFromVideoV2Vo(videoV2Vo, type);
            videoItems.addItem(videoItem);
        }

        videoItems.offset = videoListV2Vo.getOffset();
        videoItems.total = videoListV2Vo.getTotal();

        return videoItems;
    }
}
