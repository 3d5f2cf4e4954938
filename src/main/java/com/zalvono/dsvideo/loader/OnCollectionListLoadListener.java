/*
 * This callback receives one page of collections or an integer error code.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.vos.video.CollectionListVo;

public interface OnCollectionListLoadListener {
    void onCollectionListLoaded(CollectionListVo.Collections items);
    void onGetError(int errCode);
}
