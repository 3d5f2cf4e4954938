/*
 * Response wrapper carrying a single id string in an inner Id object.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class IdVo extends BaseVo {
    Id data;

    public Id getData() {
        return data;
    }

    public class Id {
        String id;

        public String getId() {
            return id;
        }
    }
}
