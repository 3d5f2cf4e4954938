/*
 * Share-settings response: the payload says whether sharing is enabled and gives the share URL,
 * exposed through isEnableShare and getUrl.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

public class VideoShareDataVo extends BaseVo {
    private VideoShareData data;

    public VideoShareData getData() {
        return data;
    }

    public static class VideoShareData {
        boolean enable;
        String url;

        public boolean isEnableShare() {
            return enable;
        }

        public String getUrl() {
            return url;
        }
    }
}
