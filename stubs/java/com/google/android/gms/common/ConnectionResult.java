// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
// here): the outcome of a failed GoogleApiClient connection, which never fails here (see
// GoogleApiClient).
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
