/*
 * Response wrapper for a single collection that reuses CollectionListVo.Collection as its data.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class CollectionInfoVo extends BaseVo {
    private CollectionListVo.Collection data;

    public CollectionListVo.Collection getData() {
        return data;
    }

}
