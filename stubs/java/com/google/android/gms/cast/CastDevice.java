// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice (not served here): a
// Cast receiver device. No route on this host is a Cast device (nothing publishes the Cast control
// category), so getFromBundle finds none.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    private final String mFriendlyName;

    private CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    /**
     * The Cast device described by a media route's extras, or null when the route is not a Cast
     * device, which every route here is not.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        return null;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
