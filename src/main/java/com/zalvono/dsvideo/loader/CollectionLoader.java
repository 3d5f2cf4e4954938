package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.io.IOException;

/**
 * The TV's list of the user's collections, each with its preview videos. The library is not used.
 */
public class CollectionLoader extends ItemListLoader {

    public CollectionLoader(Library library) {
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        return WebApiConnectionManager.getInstance().getCollections(true, offset, limit);
    }
}
