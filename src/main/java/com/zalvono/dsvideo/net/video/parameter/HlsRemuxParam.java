/*
 * Adds no fields of its own and reuses the inherited transcoding options under a separate type.
 */
package com.zalvono.dsvideo.net.video.parameter;

public class HlsRemuxParam extends AbsTranscodeParam{
}
