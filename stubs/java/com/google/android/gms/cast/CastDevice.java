// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice (not served here): a
// Cast receiver device, carried in the extras of the media route that offers it (the one route of
// SimulatedCastDevice).
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** The Cast device described by a media route's extras, or null when the route is not one. */
    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        return device == null ? null
                : new CastDevice(device.getString("id"), device.getString("name"));
    }

    void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("id", mDeviceId);
        device.putString("name", mFriendlyName);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
