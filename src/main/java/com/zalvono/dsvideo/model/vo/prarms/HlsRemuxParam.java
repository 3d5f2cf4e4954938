/*
 * Instantiable subtype of AbsTranscodeParam that adds no fields or behavior.
 */
package com.zalvono.dsvideo.model.vo.prarms;

public class HlsRemuxParam extends AbsTranscodeParam {

    public HlsRemuxParam() {
    }
}
