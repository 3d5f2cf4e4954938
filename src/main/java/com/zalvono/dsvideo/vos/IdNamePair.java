package com.zalvono.dsvideo.vos;

/**
 * An id with its display name, as metadata entries (genre, actor, ...) and channels come.
 */
public class IdNamePair {
    private String id;
    private String name;

    public IdNamePair(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
