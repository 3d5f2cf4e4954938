/*
 * Envelope whose error code is translated by ErrorCodeConvertor.
 */
package com.zalvono.dsvideo.model.vo;

public class BaseApiV2Vo <T> extends AbsBaseVo<T, ErrorCodeApi2Vo> {
}
