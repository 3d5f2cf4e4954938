/*
 * Decides whether volume-change events should be ignored, combining a fixed device check with a
 * user preference.
 */
package com.zalvono.dsvideo.utils;

import android.preference.PreferenceManager;

import com.zalvono.dsvideo.App;

public class DeviceCustomization {

    public static boolean isBlackListDevice()
    {
        return false;
    }


    /**
     * if return true, we don't listen to volume change action
     */
    public static boolean disableVolumeDetector() {
        boolean volumeSetting = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("remote_play_control_volume", false);

        // With the preference unset it defaults to false, so the detector is disabled unless the
        // user turns it on.
        return isBlackListDevice() || !volumeSetting;
    }

}
