/*
 * Video list response in the BaseVo2 shape; the payload carries a paging offset and total, plus
 * one VideoV2Vo list per media kind under singular keys.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

import java.util.List;

public class Video2ListVo extends BaseVo2<ErrorCodeVo2> {
    private Videos data;

    public Videos getData() {
        return data;
    }

    public class Videos {
        private int offset;
        private int total;
        private List<VideoV2Vo> recording;
        private List<VideoV2Vo> tvshow;
        private List<VideoV2Vo> movie;
        private List<VideoV2Vo> video;
        private List<VideoV2Vo> episode;

        /**
         * Returns the first non-null list in the order movie, tvshow, video, recording, episode.
         * If two kinds are both set, only the earlier one is seen; returns null when none is set.
         */
        public List<VideoV2Vo> getVideos() {
            if (movie != null) {
                return movie;
            } else if (tvshow != null) {
                return tvshow;
            } else if (video != null) {
                return video;
            } else if (recording != null) {
                return recording;
            } else if (episode != null) {
                return episode;
            } else {
                return null;
            }
        }
        public int getOffset(){
            return offset;
        }
        public int getTotal(){
            return total;
        }
    }
}
