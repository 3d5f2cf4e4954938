package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.io.IOException;

/**
 * The TV's list of the recordings in one group: a channel ("group_channel") or a program
 * ("group_program") by its title. The first page is cached by library, group type and title.
 */
public class GroupVideoListLoader extends ItemListLoader {

    private final Library mLibrary;
    private final String mGroupTitle;
    private final String mGroupType;

    public GroupVideoListLoader(Library library, String groupTitle, String groupType) {
        mLibrary = library;
        mGroupTitle = groupTitle;
        mGroupType = groupType;
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        return WebApiConnectionManager.getInstance().getRecordingGroupVideos(mLibrary, mGroupType, mGroupTitle,
                offset, limit);
    }

    @Override
    protected GeneralItems getItemCache() {
        return CacheManager.getInstance().getGroupVideoListCache(mLibrary, mGroupType, mGroupTitle);
    }

    @Override
    protected void putItemCache(GeneralItems items) {
        CacheManager.getInstance().putGroupVideoListCache(mLibrary, mGroupType, mGroupTitle, (VideoItems) items);
    }

    @Override
    protected void clearItemCache() {
        CacheManager.getInstance().removeGroupVideoListCache(mLibrary, mGroupType, mGroupTitle);
    }
}
