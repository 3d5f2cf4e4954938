/*
 * Holds the names of a permission group and a custom permission as string constants for use in
 * code.
 */
package com.zalvono.dsvideo;

public final class Manifest {
    public static final class permission_group {
        public static final String STORAGE = "android.permission-group.STORAGE";
    }

    public static final class permission {
        public static final String PERMISSION_HISTORY_DATA =
                "com.zalvono.PERMISSION_HISTORY_DATA";
    }
}
