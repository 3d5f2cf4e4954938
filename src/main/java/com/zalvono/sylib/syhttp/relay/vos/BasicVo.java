/*
 * Read-only header shared by the response objects that extend it: a version, a command string, an
 * error number and its text, with no setters.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class BasicVo {
    private int version;

    private String command;

    private int errno;

    private String errinfo;

    public int getVersion() {
        return version;
    }

    public String getCommand() {
        return command;
    }

    public int getErrno() {
        return errno;
    }

    public String getErrinfo() {
        return errinfo;
    }

}
