/*
 * Response envelope whose error type is the playback error that carries count details.
 */
package com.zalvono.dsvideo.vos.controller;

import com.zalvono.dsvideo.vos.BaseVo2;

public class ControllerPlaybackVo extends BaseVo2<ControllerPlaybackErrVo> {
}
