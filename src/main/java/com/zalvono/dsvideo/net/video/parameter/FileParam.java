/*
 * Immutable pairing of an integer id with a path, both fixed at construction.
 */
package com.zalvono.dsvideo.net.video.parameter;

public class FileParam {
    private final int id;
    private final String path;


    public FileParam(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
