/*
 * Episode list response whose payload holds a paging offset, a total count and the episode VideoVo
 * list, with no accessors on Episodes.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class TVShowEpisodeVo extends BaseVo {
    private Episodes data;

    public Episodes getData() {
        return data;
    }

    public class Episodes {
        private int offset;
        private int total;
        private List<VideoVo> episodes;
    }
}
