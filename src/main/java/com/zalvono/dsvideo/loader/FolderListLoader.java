/*
 * Gives ItemListLoader the requests of one folder. fetch asks WebApiConnectionManager for a page,
 * and the three cache hooks read, write and drop the CacheManager entry keyed by the same library
 * and folder id. ItemListLoader calls putItemCache only for offset-0 pages and appends later pages
 * to the cached items, so the cache entry grows with each loadMore.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.model.FolderItems;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.io.IOException;

/**
 * The TV's list of one folder of a library ("" is the top): sub-folders and files. The first
 * page is cached by library and folder.
 */
public class FolderListLoader extends ItemListLoader {

    private final Library mLibrary;
    private final String mFolderId;

    public FolderListLoader(Library library, String folderId) {
        mLibrary = library;
        mFolderId = folderId;
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        return WebApiConnectionManager.getInstance().getFolderContent(mLibrary, mFolderId, offset, limit);
    }

    @Override
    protected GeneralItems getItemCache() {
        return CacheManager.getInstance().getFolderContentCache(mLibrary, mFolderId);
    }

    @Override
    protected void putItemCache(GeneralItems items) {
        // The cast expects fetch to return FolderItems; any other GeneralItems would throw a
        // ClassCastException.
        CacheManager.getInstance().addFolderContentCache(mLibrary, mFolderId, (FolderItems) items);
    }

    @Override
    protected void clearItemCache() {
        // ItemListLoader calls this from refresh(true), before loading offset 0 again.
        CacheManager.getInstance().removeFolderContentCache(mLibrary, mFolderId);
    }
}
