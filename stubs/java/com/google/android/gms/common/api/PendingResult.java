// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
// here): the later answer of an API call, handed to a ResultCallback.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
