/*
 * Gives ItemListLoader the requests of one group type. fetch sends only the group type to
 * WebApiConnectionManager, not the library, while the cache hooks key CacheManager's entry by
 * library and group type. The first page is stored through putItemCache. Later pages are appended
 * to the cached items by ItemListLoader, so a later offset-0 hit returns all groups loaded so far.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.GroupItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.io.IOException;

/**
 * The TV's list of a recording library's groups: its channels ("group_channel") or its programs
 * ("group_program"). The first page is cached by library and group type.
 */
public class GroupListLoader extends ItemListLoader {

    private final Library mLibrary;
    private final String mGroupType;

    public GroupListLoader(Library library, String groupType) {
        mLibrary = library;
        mGroupType = groupType;
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        return WebApiConnectionManager.getInstance().getRecordingGroups(mGroupType, offset, limit);
    }

    @Override
    protected GeneralItems getItemCache() {
        return CacheManager.getInstance().getGroupListCache(mLibrary, mGroupType);
    }

    @Override
    protected void putItemCache(GeneralItems items) {
        // The cast expects fetch to return GroupItems; any other GeneralItems would throw a
        // ClassCastException.
        CacheManager.getInstance().putGroupListCache(mLibrary, mGroupType, (GroupItems) items);
    }

    @Override
    protected void clearItemCache() {
        // ItemListLoader calls this from refresh(true), so the following offset-0 load goes to the
        // server.
        CacheManager.getInstance().removeGroupListCache(mLibrary, mGroupType);
    }
}
