/*
 * Holds a page of collections and keeps them in display order. Each added collection is sorted in
 * by title, and then the favorite, watchlist and shared-list built-ins are pulled to the top
 * unless they were removed earlier. The remove methods filter the list in place and decrement the
 * inherited total once per dropped entry. removeBuildInCollection also sets a flag that stops
 * later adds from reordering.
 */
package com.zalvono.dsvideo.model.vo;

import com.zalvono.dsvideo.model.GeneralItems;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionListVo extends GeneralItems<Collection>{

    List<Collection> collections;
    /**
     * Set only by removeBuildInCollection; removeShareList leaves it false, so later adds still
     * lift the favorite and watchlist entries.
     */
    boolean isBuildInRemoved = false;

    public List<Collection> getCollections() {
        return collections;
    }

    @Override
    public List<Collection> getItems() {
        return collections;
    }

    /**
     * collections must already be non-null, and every title in it must be non-null for the sort.
     * The whole list is re-sorted on each add, so any earlier manual order is lost. Example:
     * adding "beta" to [favorite, watchlist, "alpha"] sorts all four by title, ignoring case, and
     * bringBuildInToFront then puts favorite and watchlist back ahead of "alpha" and "beta".
     */
    public void addCollection(Collection collection) {
        collections.add(collection);
        total ++;
        Collections.sort(collections);
        if (!isBuildInRemoved) {
            bringBuildInToFront();
        }
    }

    /**
     * Each found built-in is removed and reinserted at index 0 in the order share, watchlist,
     * favorite. The result therefore starts favorite, watchlist, shared list, and the rest keep
     * their sorted order. If a built-in title appears twice, only the last match the loop finds is
     * moved.
     */
    private void bringBuildInToFront(){
        Collection shareCollection = null;
        Collection favCollection = null;
        Collection wattchlistCollection = null;
        for(Collection collection : collections){
            if(collection.getTitle().equals(Collection.FAVORITE_NAME)){
                favCollection = collection;
            }else if(collection.getTitle().equals(Collection.SHARE_LIST_NAME)){
                shareCollection = collection;
            }else if(collection.getTitle().equals(Collection.WATCHLIST_NAME)){
                wattchlistCollection = collection;
            }
        }

        if(shareCollection != null){
            collections.remove(shareCollection);
            collections.add(0, shareCollection);
        }

        if(wattchlistCollection != null){
            collections.remove(wattchlistCollection);
            collections.add(0, wattchlistCollection);
        }

        if(favCollection != null){
            collections.remove(favCollection);
            collections.add(0, favCollection);
        }
    }

    public void removeShareList(){
        // Removing through the iterator drops entries during the walk without a
        // ConcurrentModificationException, and total falls by one for each removal.
        Iterator iterator = collections.iterator();
        while(iterator.hasNext()){
            Collection collection = (Collection) iterator.next();
            if(collection.getTitle().equals(Collection.SHARE_LIST_NAME)){
                iterator.remove();
                total --;
            }
        }
    }

    public void removeBuildInCollection(){
        Iterator iterator = collections.iterator();
        while(iterator.hasNext()){
            Collection collection = (Collection) iterator.next();
            if(collection.getTitle().equals(Collection.FAVORITE_NAME) || collection.getTitle().equals(Collection.WATCHLIST_NAME) || collection.getTitle().equals(Collection.SHARE_LIST_NAME)){
                iterator.remove();
                total--;
            }
        }
        // Set after the walk so every later addCollection skips the built-in reordering.
        isBuildInRemoved = true;
    }

    public void removeSmartCollection(){
        Iterator iterator = collections.iterator();
        while(iterator.hasNext()) {
            Collection collection = (Collection) iterator.next();
            if(collection.isSmartCollection()){
                iterator.remove();
                total --;
            }
        }
    }

    /**
     * Sharing details read through Collection's share getters; sharing_id has no getter.
     */
    public static class CollectionShareInfo{
        boolean enable_sharing;
        String date_available, date_expired, url, status, sharing_id;

        public boolean isEnableSharing() {
            return enable_sharing;
        }
        public String getDateAvailable() {
            return date_available;
        }
        public String getDateExpired() {
            return date_expired;
        }
        public String getUrl() {
            return url;
        }
        public String getStatus() {
            return status;
        }
    }

    public static class CollectionAdditional{
        CollectionFilterInfo filter_info;
        CollectionShareInfo sharing_info;

        public CollectionShareInfo getSharingInfo(){
            return sharing_info;
        }
    }

    /**
     * Filter criteria lists, with no accessors.
     */
    public static class CollectionFilterInfo{
        List<String> library_id, title, channel_name, date, actor, director, genre, writer, year;
    }

}
