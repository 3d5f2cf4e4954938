/*
 * This callback receives one page of videos or an integer error code.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.VideoItems;

public interface OnVideoListLoadListener {
    void onVideoListLoaded(VideoItems items);
    void onGetError(int errCode);
}
