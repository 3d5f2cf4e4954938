package com.zalvono.dsvideo.model;

/**
 * One subtitle that the player can show: its id on the server, the name shown in the choice and
 * the address the SRT text is fetched from.
 */
public class SubtitleItem {
    private String id;
    private String name;
    private String uri;

    public SubtitleItem(String id, String name, String uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
