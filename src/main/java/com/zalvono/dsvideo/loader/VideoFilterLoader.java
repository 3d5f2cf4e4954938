package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.model.vo.Library;

/**
 * The TV's filtered list: the category's list of the videos that meet the conditions of the
 * library's FilterData, a search by conditions, not cached either.
 */
public class VideoFilterLoader extends VideoSearchLoader {

    public VideoFilterLoader(Library library, Common.VideoCategory category) {
        super(library, category);
    }
}
