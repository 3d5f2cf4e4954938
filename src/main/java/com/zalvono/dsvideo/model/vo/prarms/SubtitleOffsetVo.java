/*
 * Exposes one integer offset through a getter only; unset, it reads 0.
 */
package com.zalvono.dsvideo.model.vo.prarms;

public class SubtitleOffsetVo {
    int offset;

    public int getOffset() {
        return offset;
    }
}
