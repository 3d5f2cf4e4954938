// Stand-in for Google Play services' com.google.android.gms.common.api.Result (not served here):
// anything an API call answers with carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
