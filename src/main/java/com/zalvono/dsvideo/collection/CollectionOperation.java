/*
 * Callback contract through which the collection adapters hand a chosen collection to whatever
 * handles edit, delete, rename and share-link actions.
 */
package com.zalvono.dsvideo.collection;

import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection;

public interface CollectionOperation {
    public void editCollection(Collection collection);

    public void deleteCollection(Collection collection);

    public void renameCollection(Collection collection);

    public void showShareLink(Collection collection);
}
