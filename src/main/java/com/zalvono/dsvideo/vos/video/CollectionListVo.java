/*
 * Models collection listings. Collections holds a page of Collection entries and keeps three
 * built-in collections, favorite, watch list and default shared, pinned at the front after each
 * insert unless they were removed. Collection extends GroupVo.Group, so its title lives in the
 * base class. Most of its methods branch on that title to choose a localized display name, icons
 * and a default poster. Sharing details come from an optional CollectionAdditional, and the
 * sharing getters fall back to fixed defaults when any link is null.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.vos.BaseVo;

import java.util.Iterator;
import java.util.List;

public class CollectionListVo extends BaseVo {
    Collections data;

    public Collections getData() {
        return data;
    }

    /**
     * Collections is a non-static inner class, so each instance belongs to an enclosing
     * CollectionListVo.
     */
    public class Collections {
        private int offset;
        private int total;
        List<Collection> collections;
        /**
         * Becomes true after removeBuildInCollection and then stops addCollection from reordering
         * built-ins; nothing here resets it.
         */
        boolean isBuildInRemoved = false;

        public int getOffset() {
            return offset;
        }

        public int getTotal() {
            return total;
        }

        public List<Collection> getCollections() {
            return collections;
        }

        /**
         * Appends, re-sorts the whole list case-insensitively by title, and then moves the
         * built-ins back to the front, because sorting alone would scatter them alphabetically.
         * The list must be non-null and every title non-null, since compareTo and the title checks
         * call methods on them.
         */
        public void addCollection(Collection album) {
            collections.add(album);
            java.util.Collections.sort(collections);
            if (!isBuildInRemoved) {
                bringBuildInToFront();
            }
        }

        /**
         * Each built-in is found by exact title and then inserted at index 0 in the order shared,
         * watch list, favorite. Each later insert pushes the earlier ones down, so the result is
         * favorite, watch list, shared and then the rest. For example, [A, fav, B, shared, watch]
         * becomes [shared, A, fav, B, watch], then [watch, shared, A, fav, B], then [fav, watch,
         * shared, A, B]. If a title appears twice, only the last match found in the loop is moved.
         */
        private void bringBuildInToFront() {
            Collection shareFolder = null, watchList = null, favList = null;
            for (Collection collection : collections) {
                if (collection.getTitle().equals("syno_favorite")) {
                    favList = collection;
                } else if (collection.getTitle().equals("syno_watchlist")) {
                    watchList = collection;
                } else if (collection.getTitle().equals("syno_default_shared")) {
                    shareFolder = collection;
                }
            }
            if (shareFolder != null) {
                collections.remove(shareFolder);
                collections.add(0, shareFolder);
            }
            if (watchList != null) {
                collections.remove(watchList);
                collections.add(0, watchList);
            }
            if (favList != null) {
                collections.remove(favList);
                collections.add(0, favList);
            }
        }

        public void removeBuildInCollection() {
            // The iterator's own remove drops entries during the loop without a
            // ConcurrentModificationException.
            for (Iterator<Collection> iterator =
                 collections.iterator(); iterator.hasNext(); ) {
                Collection collection = iterator.next();
                if (collection.getTitle().equals("syno_favorite") ||
                        collection.getTitle().equals("syno_watchlist") ||
                        collection.getTitle().equals("syno_default_shared")) {
                    iterator.remove();
                }
            }
            // Set after the loop so later addCollection calls leave any re-added built-ins in
            // plain sorted order.
            isBuildInRemoved = true;
        }

        /**
         * Drops entries whose type is smart. It sets no flag, so later inserts still pin the
         * built-ins to the front.
         */
        public void removeSmartCollection() {
            for (Iterator<Collection> iterator =
                 collections.iterator(); iterator.hasNext(); ) {
                Collection collection = iterator.next();
                if (collection.isSmartCollection()) {
                    iterator.remove();
                }
            }
        }
    }

    public static class Collection extends GroupVo.Group implements
            Comparable<Collection> {
        private static final String TYPE_ORIGIN = "original";
        private static final String TYPE_SMART = "smart";
        String id;
        String type;
        String library_type;
        CollectionAdditional additional;

        /**
         * The title goes through the base class setter because it is private to GroupVo.Group.
         * type and additional stay null, so such a collection is not smart and reports no sharing.
         */
        public Collection(String id, String title) {
            this.id = id;
            setTitle(title);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Get display title
         */
        public String getDisplayTitle() {
            // Built-in titles are swapped for localized strings, which needs App.getContext() to
            // return a usable context. Any other title is returned as is, including null.
            String title = getTitle();
            if ("syno_favorite".equals(getTitle())) {
                title = App.getContext().getString(
                        R.string.collection_favorite);
            } else if ("syno_watchlist".equals(getTitle())) {
                title = App.getContext().getString(
                        R.string.collection_watchlist);
            } else if ("syno_default_shared".equals(getTitle())) {
                title = App.getContext().getString(
                        R.string.collection_default_shared);
            }
            return title;
        }

        /**
         * Judge if it is build-in
         *
         * @return True if it is a build-in collection
         */
        public boolean isBuildInCollection() {
            // Matches the same three literal titles used elsewhere in this class. A null title
            // yields false because each literal is the receiver of equals.
            if ("syno_favorite".equals(getTitle())) {
                return true;
            } else if ("syno_watchlist".equals(getTitle())) {
                return true;
            } else return "syno_default_shared".equals(getTitle());
        }

        public boolean isShareListCollection() {
            return "syno_default_shared".equals(getTitle());
        }

        /**
         * Get icon resource id
         */
        public int getIconRes() {
            if ("syno_favorite".equals(getTitle())) {
                return R.drawable.icon_fav;
            } else if ("syno_watchlist".equals(getTitle())) {
                return R.drawable.icon_watchlist;
            } else if ("syno_default_shared".equals(getTitle())) {
                return R.drawable.icon_shared;
            }
            // Any other title, including null, gets the playlist icon.
            return R.drawable.icon_playlist;
        }

        /**
         * Get thumbnail icon resource id
         */
        public int getThumbnailIconRes() {
            if ("syno_favorite".equals(getTitle())) {
                return R.drawable.icon_thumbnail_fav;
            } else if ("syno_watchlist".equals(getTitle())) {
                return R.drawable.icon_thumbnail_watchlist;
            } else if ("syno_default_shared".equals(getTitle())) {
                return R.drawable.icon_thumbnail_share;
            }
            // 0 is never a valid Android resource id, so here it signals that an ordinary
            // collection has no thumbnail icon.
            return 0;
        }

        public int getDefaultPoster() {
            if ("syno_favorite".equals(getTitle())) {
                return R.drawable.default_fav;
            } else if ("syno_watchlist".equals(getTitle())) {
                return R.drawable.default_watchlist;
            } else if ("syno_default_shared".equals(getTitle())) {
                return R.drawable.default_share;
            }
            return R.drawable.default_playlist;
        }

        public boolean isSmartCollection() {
            // The constant is the receiver of equals, so a null type counts as not smart.
            return TYPE_SMART.equals(type);
        }

        /**
         * Get additional info
         */
        public CollectionAdditional getAddtional() {
            return additional;
        }

        /**
         * Get enable sharing
         */
        public boolean isEnableSharing() {
            // Defaults to false when either additional or its sharing info is missing.
            if (additional == null || additional.getSharingInfo() == null) {
                return false;
            }
            return additional.getSharingInfo().isEnableSharing();
        }

        /**
         * Get share status
         */
        public String getShareStatus() {
            // Falls back to the string "none" when there is no sharing info. If sharing info
            // exists but its status is null, null is returned.
            if (additional == null || additional.getSharingInfo() == null) {
                return "none";
            }
            return additional.getSharingInfo().getStatus();
        }

        /**
         * Get availiable date
         */
        public String getAvailableDate() {
            // This getter and getExpireDate return the string "0" when additional, the sharing
            // info or the date itself is null, so callers always get a string.
            if (additional == null || additional.getSharingInfo() == null
                    || additional.getSharingInfo().getDateAvailable() == null) {
                return "0";
            }
            return additional.getSharingInfo().getDateAvailable();
        }

        /**
         * Get expire date
         */
        public String getExpireDate() {
            if (additional == null || additional.getSharingInfo() == null
                    || additional.getSharingInfo().getDateExpired() == null) {
                return "0";
            }
            return additional.getSharingInfo().getDateExpired();
        }

        /**
         * Get share url
         */
        public String getShareUrl() {
            // Uses the same null chain as the dates, but falls back to an empty string.
            if (additional == null || additional.getSharingInfo() == null
                    || additional.getSharingInfo().getUrl() == null) {
                return "";
            }
            return additional.getSharingInfo().getUrl();
        }

        @Override
        public int compareTo(Collection another) {
            // Compares titles ignoring case, so "apple" sorts before "Banana". Both titles must be
            // non-null or compareToIgnoreCase throws.
            return getTitle().compareToIgnoreCase(another.getTitle());
        }
    }

    public static class CollectionAdditional {
        CollectionFilterInfo filter_info;
        CollectionShareInfo sharing_info;

        public CollectionShareInfo getSharingInfo() {
            return sharing_info;
        }
    }

    public static class CollectionFilterInfo {
        List<String> channel_name;
        List<String> date;
        List<String> genre;
        List<String> library_id;
        List<String> year;
        List<String> actor;
        List<String> director;
        List<String> title;
        List<String> writer;
    }

    /**
     * Holds the raw sharing state with dates kept as strings, while the Collection getters above
     * add the defaults.
     */
    public static class CollectionShareInfo {
        boolean enable_sharing;
        String date_available;
        String date_expired;
        String sharing_id;
        String status;
        String url;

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
}
