/*
 * Holds an optional VideoV2Vo as metadata, which is null until something assigns it.
 */
package com.zalvono.dsvideo.main.folder

import com.zalvono.dsvideo.vos.video.VideoV2Vo

class Addition {
    var metadata: VideoV2Vo? = null
}
