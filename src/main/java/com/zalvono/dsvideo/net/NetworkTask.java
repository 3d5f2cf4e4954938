package com.zalvono.dsvideo.net;

/**
 * The app's tasks extend the library's NetworkTask under this name; all members, including the
 * nested listener types, come from it.
 */
public abstract class NetworkTask<Params, Progress, Result>
        extends com.zalvono.sylib.net.NetworkTask<Params, Progress, Result> {
}
