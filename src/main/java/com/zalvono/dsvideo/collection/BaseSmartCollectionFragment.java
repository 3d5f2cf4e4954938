/*
 * Collection list that shows only smart collections. filterCollection returns a new list of those
 * whose isSmartCollection is true, so the base class's loading, appending and actions apply only
 * to them.
 */
package com.zalvono.dsvideo.collection;

import com.zalvono.dsvideo.vos.video.CollectionListVo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSmartCollectionFragment extends BaseCollectionFragment {

    @Override
    protected List<CollectionListVo.Collection> filterCollection(List<CollectionListVo.Collection> origCollections) {
        List<CollectionListVo.Collection> filterCollections = new ArrayList<>();
        for (CollectionListVo.Collection c : origCollections) {
            if (c.isSmartCollection()) {
                filterCollections.add(c);
            }
        }
        return filterCollections;
    }
}
