/*
 * Envelope variant whose error holds only the raw code.
 */
package com.zalvono.dsvideo.model.vo;

public class BaseVo <T> extends AbsBaseVo <T,ErrorCodeVo>{
}
