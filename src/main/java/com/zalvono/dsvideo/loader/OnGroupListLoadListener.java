/*
 * This callback receives one page of recording groups or an integer error code.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.vos.video.GroupVo;

public interface OnGroupListLoadListener {
    void onGroupListLoaded(GroupVo.Groups items);
    void onGetError(int errCode);
}
