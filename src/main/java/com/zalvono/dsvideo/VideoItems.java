/*
 * Builds a VideoItems from a list response: each record becomes a VideoItem in response order, and
 * offset and total are copied from the response data. The three factories differ only in the
 * response type they read, and both version 2 list shapes map records through
 * VideoItem.createFromVideoV2Vo.
 */
package com.zalvono.dsvideo;

import com.zalvono.dsvideo.vos.video.Video2ListVo;
import com.zalvono.dsvideo.vos.video.VideoListV1Vo;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;
import com.zalvono.dsvideo.vos.video.VideoV1Vo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;

import java.util.ArrayList;
import java.util.List;

public class VideoItems {
	/**
	 * Filled only by the factories; getVideos hands out this same list, so changes made by callers
	 * show up here.
	 */
	private final List<VideoItem> videoItems = new ArrayList<VideoItem>();
	/**
	 * Copied as received along with total; nothing checks either against the list size.
	 */
	private int offset;
	private int total;
	
	public static VideoItems createFromVideoListV1Vo(VideoListV1Vo videoListVo) {
		VideoItems videoItems = new VideoItems();
		for( VideoV1Vo videoVo : videoListVo.getData().getVideos() ) {
			videoItems.addVideoItem(VideoItem.createFromVideoV1Vo(videoVo));
		}
		videoItems.offset = videoListVo.getData().getOffset();
		videoItems.total = videoListVo.getData().getTotal();
		return videoItems;
	}
	
	public static VideoItems createFromVideoListV2Vo(VideoListV2Vo videoListVo) {
		VideoItems videoItems = new VideoItems();
		for( VideoV2Vo videoVo : videoListVo.getData().getVideos() ) {
			videoItems.addVideoItem(VideoItem.createFromVideoV2Vo(videoVo));
		}
		videoItems.offset = videoListVo.getData().getOffset();
		videoItems.total = videoListVo.getData().getTotal();
		return videoItems;
	}

	public static VideoItems createFromVideo2ListVo(Video2ListVo videoListVo) {
		VideoItems videoItems = new VideoItems();
		for( VideoV2Vo videoVo : videoListVo.getData().getVideos() ) {
			videoItems.addVideoItem(VideoItem.createFromVideoV2Vo(videoVo));
		}
		videoItems.offset = videoListVo.getData().getOffset();
		videoItems.total = videoListVo.getData().getTotal();
		return videoItems;
	}
	
	private void addVideoItem(VideoItem videoItem) {
		this.videoItems.add(videoItem);
	}
	
	public List<VideoItem> getVideos() {
		return videoItems;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getTotal() {
		return total;
	}
}
