/*
 * Envelope variant whose error element is a SubErrorsVo.
 */
package com.zalvono.dsvideo.model.vo;

public class BaseSubErrorsVo <T> extends AbsBaseVo<T, SubErrorsVo> {
}
