/*
 * Callback that receives the running byte count, the current length and an end-of-stream flag.
 */
package com.zalvono.sylib.syhttp.responseBody;

public interface ProgressListener {

    void onUpdate(long totalBytesRead, long contentLength, boolean done);
}
