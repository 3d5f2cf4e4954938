package com.zalvono.dsvideo.net.video;

import com.zalvono.dsvideo.model.ErrorCodeConvertor;

/**
 * The second-generation video API reports conversion failures with its own codes (1200 and up).
 * They are mapped onto the older codes the app already handles.
 */
public class VS2ErrorCode {
    public static int getCompatibleErrorCode(int code) {
        return ErrorCodeConvertor.getErrorCode(code);
    }
}
