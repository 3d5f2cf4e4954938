// Stand-in for Google Play services' com.google.android.gms.cast.CastMediaControlIntent (not served
// here): builds the media route control category of a Cast receiver application, the category
// that SimulatedCastDevice offers its route with.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
