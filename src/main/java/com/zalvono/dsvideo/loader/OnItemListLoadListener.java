package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.model.GeneralItems;

/**
 * Receives either a page of a TV list (videos, folders, groups or collections) or an error code.
 */
public interface OnItemListLoadListener {
    void onVideoListLoaded(GeneralItems items);
    void onGetError(int errorCode);
}
