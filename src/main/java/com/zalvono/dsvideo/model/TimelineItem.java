package com.zalvono.dsvideo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the home-video timeline: a date range, the ids of its videos and, once they are
 * fetched, the videos themselves.
 */
public class TimelineItem {
    private String startDate;
    private String endDate;
    private List<String> ids;
    private List<VideoItem> videos;

    public TimelineItem(String startDate) {
        this.startDate = startDate;
        // The first date fixes the end of the range; setStartDate moves its start as entries join.
        this.endDate = startDate;
        this.ids = new ArrayList<>();
        this.videos = new ArrayList<>();
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void addIds(List<String> ids) {
        this.ids.addAll(ids);
    }

    public List<String> getIds() {
        return ids;
    }

    public int getGroupSize() {
        return ids.size();
    }

    public void addVideo(VideoItem videoItem) {
        videos.add(videoItem);
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public String getGroupTitle() {
        return startDate.equals(endDate) ? startDate : startDate + " - " + endDate;
    }
}
