/*
 * Video list response in the BaseVo shape whose payload lists VideoV1Vo items under plural keys,
 * one list per media kind, alongside a paging offset and total.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class VideoListV1Vo extends BaseVo {
    private Videos data;

    public Videos getData() {
        return data;
    }

    public class Videos {
        private int offset;
        private int total;
        private List<VideoV1Vo> movies;
        private List<VideoV1Vo> tvshows;
        private List<VideoV1Vo> videos;
        private List<VideoV1Vo> recordings;
        private List<VideoV1Vo> episodes;

        /**
         * Checks movies, tvshows, videos, recordings and episodes in that order and returns the
         * first non-null list, or null. An empty list that is present still wins over the later
         * ones.
         */
        public List<VideoV1Vo> getVideos() {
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

        public int getOffset() {
            return offset;
        }

        public int getTotal() {
            return total;
        }
    }
}
