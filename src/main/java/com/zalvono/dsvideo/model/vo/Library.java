package com.zalvono.dsvideo.model.vo;

import com.zalvono.dsvideo.model.FilterData;

import java.io.Serializable;

/**
 * A video library as the server lists it. Id "0" is the built-in library of each type. It travels
 * in fragment arguments, so it is Serializable.
 */
public class Library implements Serializable {
    private String id;
    private String title;
    private String type;
    /**
     * Absent from replies of servers that cannot hide libraries; such libraries are all visible.
     */
    private Boolean visible;

    /**
     * Not part of the reply: set by the constructors, or by initFilterData for parsed libraries.
     */
    private FilterData filterData;

    public Library(String id) {
        this(id, null, null);
    }

    public Library(String id, String type) {
        this(id, type, null);
    }

    public Library(String id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.filterData = new FilterData();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * "movie", "tvshow", "home_video" or "tv_record".
     */
    public String getType() {
        return type;
    }

    /**
     * The type that picks the list API for this library's videos; the same as getType.
     */
    public String getVideoType() {
        return type;
    }

    /**
     * Id followed by type, e.g. "3movie"; ids alone repeat across types.
     */
    public String getUniqueKey() {
        return id + type;
    }

    public boolean isVisible() {
        return visible == null || visible;
    }

    /**
     * Gives the library an empty filter, dropping any conditions set before.
     */
    public void initFilterData() {
        filterData = new FilterData();
    }

    public FilterData getFilterData() {
        return filterData;
    }
}
