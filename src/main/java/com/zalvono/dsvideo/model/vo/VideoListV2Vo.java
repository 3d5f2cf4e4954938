/*
 * Holds one page of videos whose list may arrive under any of ten field names, a plural and a
 * singular one per video kind. getVideos returns whichever is set, and the page total and offset
 * sit alongside.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class VideoListV2Vo {

    private List<VideoV2Vo> movies;
    private List<VideoV2Vo> movie;

    private List<VideoV2Vo> tvshows;
    private List<VideoV2Vo> tvshow;

    private List<VideoV2Vo> videos;
    private List<VideoV2Vo> video;

    private List<VideoV2Vo> recordings;
    private List<VideoV2Vo> recording;

    private List<VideoV2Vo> episodes;
    private List<VideoV2Vo> episode;

    private int total, offset;

    /**
     * Fields are checked in a fixed order: the five plural names first, then the five singular
     * ones. The first non-null list wins even if it is empty, so an empty movies list hides a
     * filled tvshows list. The result is null only when all ten are null.
     */
    public List<VideoV2Vo> getVideos() {
        List<VideoV2Vo> result = movies;
        if(result == null){
            result = tvshows;
            if(result == null){
                result = videos;
                if(result == null){
                    result = recordings;
                    if(result == null){
                        result = episodes;
                        if(result == null){
                            result = movie;
                            if(result == null){
                                result = tvshow;
                                if(result == null){
                                    result = video;
                                    if(result == null){
                                        result = recording;
                                        if(result == null){
                                            result = episode;
                                            if(result == null){
                                                return null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }
}
