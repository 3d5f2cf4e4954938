/*
 * Response wrapper whose data is a single SubtitleV2Vo.SubtitleV2 entry.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class DownloadedSubtitleVo extends BaseVo {
    SubtitleV2Vo.SubtitleV2 data;

    public SubtitleV2Vo.SubtitleV2 getData() {
        return data;
    }
}
