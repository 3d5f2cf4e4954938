package com.zalvono.sylib.syhttp3.relay;

import java.io.IOException;

/**
 * A relay lookup failed. The error number is one of
 * {@link com.zalvono.sylib.syhttp.relay.vos.Errno}.
 */
public class RelayException extends IOException {
    private final int mErrno;

    public RelayException(int errno, String message) {
        super(message);
        mErrno = errno;
    }

    public int getErrno() {
        return mErrno;
    }
}
