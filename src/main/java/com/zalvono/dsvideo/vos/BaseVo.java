/*
 * Fixes the shared response envelope's error type to ErrorCodeVo for ordinary responses.
 */
package com.zalvono.dsvideo.vos;

public class BaseVo extends BaseVo2<ErrorCodeVo>{}
