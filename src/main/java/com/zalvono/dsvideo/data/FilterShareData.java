package com.zalvono.dsvideo.data;

import com.zalvono.dsvideo.model.vo.Library;

/**
 * Hands the library that the TV's filter screens work on (with its FilterData) from one screen
 * to the next.
 */
public class FilterShareData {
    private static final FilterShareData sInstance = new FilterShareData();

    private Library mLibrary;

    public static FilterShareData getInstance() {
        return sInstance;
    }

    public Library getLibrary() {
        return mLibrary;
    }

    public void setLibrary(Library library) {
        mLibrary = library;
    }
}
