package com.zalvono.dsvideo.model.vo;

import java.util.List;

/**
 * The data of a library list reply.
 */
public class LibraryListVo {
    private List<Library> libraries;

    public List<Library> getLibraries() {
        return libraries;
    }
}
