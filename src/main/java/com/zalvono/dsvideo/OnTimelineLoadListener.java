/*
 * Callback that reports either the loaded timeline items or an integer error code.
 */
package com.zalvono.dsvideo;

import com.zalvono.dsvideo.main.timeline.TimelineItem;

import java.util.List;

public interface OnTimelineLoadListener {
    void onTimelineLoaded(List<TimelineItem> items);

    void onGetError(int errCode);
}
