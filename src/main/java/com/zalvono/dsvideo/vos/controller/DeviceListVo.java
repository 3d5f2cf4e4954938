/*
 * Device list response whose data wraps an array of Device entries, each with an id, title, type
 * and playback capabilities. A Device can also be built locally from a MediaRouter route, which
 * fills it in as a Chromecast target.
 */
package com.zalvono.dsvideo.vos.controller;

import androidx.mediarouter.media.MediaRouter;

import com.zalvono.dsvideo.vos.BaseVo;

public class DeviceListVo extends BaseVo {

    Devices data;

    public Devices getData (){
        return data;
    }

    /**
     * The array is returned as held and may be null if it was never filled.
     */
    public static class Devices{
        Device[] devices;

        public Device[] getDevices() {
            return devices;
        }
    }

    public static class Device{
        String id;
        boolean password_protected;
        String title;
        String type;
        boolean volume_adjustable;
        /**
         * The initializer makes seekable true unless something later overwrites it.
         */
        boolean seekable = true;
        String now_playing;

        /**
         * The route's id and name become id and title. The type is set to chromecast, password
         * protection is off, and volume and seeking are enabled. now_playing stays null.
         */
        public static Device createDeviceFromRoute(MediaRouter.RouteInfo route) {
            Device device = new Device();
            device.id = route.getId();
            device.type = DEVICE_TYPE_CHROMECAST;
            device.password_protected = false;
            device.title = route.getName();
            device.volume_adjustable = true;
            device.seekable = true;
            return device;
        }

        public String getId() {
            return id;
        }

        public boolean isPasswordProtected() {
            return password_protected;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public boolean isVolumeAdjustable() {
            return volume_adjustable;
        }

        public boolean isSeekable() {
            return seekable;
        }

        public String getNowPlaying() {
            return now_playing;
        }

        /**
         * These are public static but not final, so the type strings can be reassigned.
         */
        public static String DEVICE_TYPE_UPNP = "upnp";
        public static String DEVICE_TYPE_AIRPLAY = "airplay";
        public static String DEVICE_TYPE_CHROMECAST = "chromecast";
    }
}
