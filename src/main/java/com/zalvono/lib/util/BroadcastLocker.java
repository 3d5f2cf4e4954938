package com.zalvono.lib.util;

/**
 * A lock held while the app listens for broadcast answers on the local network; taken with
 * {@link #acquire()} and given back with {@link #release()}.
 */
public interface BroadcastLocker {
    void acquire();

    void release();
}
