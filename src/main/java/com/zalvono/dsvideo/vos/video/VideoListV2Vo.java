/*
 * Video list response in the BaseVo shape, parallel to VideoListV1Vo but holding VideoV2Vo items
 * under the same plural keys, with a paging offset and total.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class VideoListV2Vo extends BaseVo {
    private Videos data;

    public Videos getData() {
        return data;
    }

    public class Videos {
        private int offset;
        private int total;
        private List<VideoV2Vo> movies;
        private List<VideoV2Vo> tvshows;
        private List<VideoV2Vo> videos;
        private List<VideoV2Vo> recordings;
        private List<VideoV2Vo> episodes;

        /**
         * Returns the first list that is not null, in the order movies, tvshows, videos,
         * recordings, episodes. A list that is set but empty still hides the later ones; returns
         * null if none is set.
         */
        public List<VideoV2Vo> getVideos() {
            if (movies != null) {
                return movies;
            } else if (tvshows != null) {
                return tvshows;
            } else if (videos != null) {
                return videos;
            } else if (recordings != null) {
                return recordings;
            } else if (episodes != null) {
                return episodes;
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
