package com.zalvono.sylibx.synofile;

/**
 * Whether the app may use a file or folder.
 */
public enum GrantStatus {
    /** It exists and the app can use it. */
    Granted,
    /** It exists but the app may not use it. */
    Denied,
    /** It does not exist. */
    Invalid
}
