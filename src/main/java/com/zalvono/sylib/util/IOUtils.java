package com.zalvono.sylib.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream and cursor helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes {@code closeable} if it is not null, ignoring any failure to close.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            // ignored on purpose
        }
    }
}
