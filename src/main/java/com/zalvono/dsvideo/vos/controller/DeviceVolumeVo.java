/*
 * Response carrying one device volume as an int.
 */
package com.zalvono.dsvideo.vos.controller;

import com.zalvono.dsvideo.vos.BaseVo;

public class DeviceVolumeVo extends BaseVo {

    DeviceVolume data;

    /**
     * Returns the wrapper that holds volume, and this is null if data was never set.
     */
    public DeviceVolume getDeviceVolume (){
        return data;
    }

    public static class DeviceVolume{
        private int volume;

        public int getVolume() {
            return volume;
        }

    }
}
