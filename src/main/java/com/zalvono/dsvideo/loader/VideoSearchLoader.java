package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.vo.Library;

/**
 * The TV's search in a library: the category's list of the videos that hold the keyword of the
 * library's FilterData. A search result is not cached.
 */
public class VideoSearchLoader extends VideoListLoader {

    public VideoSearchLoader(Library library, Common.VideoCategory category) {
        super(library, category);
    }

    @Override
    protected GeneralItems getItemCache() {
        return null;
    }

    @Override
    protected void putItemCache(GeneralItems items) {
    }

    @Override
    protected void clearItemCache() {
    }
}
