/*
 * Carries a file id and an optional path; the one-argument constructor leaves path null.
 */
package com.zalvono.dsvideo.model.vo.prarms;

public class FileParam {
    private int id;
    private String path;

    public FileParam(int id) {
        this(id, null);
    }

    public FileParam(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
