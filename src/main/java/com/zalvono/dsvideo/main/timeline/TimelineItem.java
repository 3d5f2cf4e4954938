/*
 * Holds one timeline date group: a start and end date, the ids counted for its size and the video
 * items shown as its rows.
 */
package com.zalvono.dsvideo.main.timeline;

import com.zalvono.dsvideo.VideoItem;

import java.util.ArrayList;
import java.util.List;

/** Object of Timeline group. */
public class TimelineItem {
  String startDate;
  /**
   * Equal to the start date at construction; with no setter here, only same-package code that
   * writes the field can make it differ.
   */
  String endDate;
  List<String> ids;
  List<VideoItem> videos;

  public TimelineItem(String startDate) {
    this.startDate = startDate;
    this.endDate = startDate;
    this.ids = new ArrayList<>();
    this.videos = new ArrayList<>();
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public String getStartDate() {
    return startDate;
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

  /**
   * Counts ids, not videos; TimelineFragment's position arithmetic depends on this number.
   */
  public int getGroupSize() {
    return this.ids.size();
  }

  public void addVideo(VideoItem videoItem) {
    this.videos.add(videoItem);
  }
  public List<VideoItem> getVideos() {
    return videos;
  }

  public String getGroupTitle() {
    // With start "A" and end "B" the title is "A - B"; with equal dates it is just "A".
    return startDate.equals(endDate) ? startDate : startDate + " - " + endDate;
  }
}
