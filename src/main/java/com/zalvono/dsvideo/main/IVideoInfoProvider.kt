/*
 * Describes the listed videos' type, smart-collection flag and collection id.
 */
package com.zalvono.dsvideo.main

import com.zalvono.dsvideo.Common

/**
 * Provide video info
 *
 */
interface IVideoInfoProvider {
    val videoType: Common.VideoType
    val isSmartCollection: Boolean
    val collectionId: String
}
