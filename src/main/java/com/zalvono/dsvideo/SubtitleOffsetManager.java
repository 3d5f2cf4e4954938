/*
 * Keeps one static subtitle offset shared by all callers, changed in fixed 250 steps.
 */
package com.zalvono.dsvideo;

public class SubtitleOffsetManager {

    private static final long OFFSET_UNIT = 250;

    private static long sOffset = 0;

    public static long getOffset() {
        return sOffset;
    }

    /**
     * Divides by 1000, so three increases, 750, read as 0.75.
     */
    public static float getOffsetSec() {
        return sOffset / 1000f;
    }

    public static void setOffset(long offset) {
        sOffset = offset;
    }

    public static void increaseOffset() {
        sOffset += OFFSET_UNIT;
    }

    public static void decreaseOffset() {
        sOffset -= OFFSET_UNIT;
    }

}
