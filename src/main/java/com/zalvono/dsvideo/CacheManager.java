/*
 * Process-wide store that screens fill after loading data and read back before reloading. Each
 * cache kind has put, get, remove and clear methods that share a private key builder, so the same
 * arguments always reach the same entry. Several clear methods empty a TV map and its phone
 * counterpart together. clear() empties every field and map at once. updateVideoWatchRatio pushes
 * one item's watch ratio into each cached TV list that holds a copy of that item.
 */
package com.zalvono.dsvideo;

import com.zalvono.dsvideo.model.FolderItems;
import com.zalvono.dsvideo.model.GroupItems;
import com.zalvono.dsvideo.model.TimelineItem;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.LibraryListVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.GroupVo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory caches with no eviction and no locking around the HashMaps. Entries stay until they
 * are removed or clear() runs. Most keys are lower-cased so lookups ignore case.
 * The TV screens cache model.* objects, the phone screens vos.* objects and the root VideoItem(s);
 * each kind has its own maps, keyed the same way.
 */
public class CacheManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CacheManager sInstance;

    /**
     * Single values rather than maps; null means nothing is cached.
     */
    private LibraryListVo mLoadedLibraries;
    private LibraryListVo mHomePageLibraries;
    private CollectionListVo.Collections mCollections;
    private Map<String, VideoItems> mVideoListCache;
    private Map<String, FolderItems> mFolderCache;
    private Map<String, VideoItem> mVideoItemCache;
    private Map<String, VideoItems> mHomePageVideoListCache;
    private Map<String, VideoItems> mCollectionVideoListCache;
    private Map<String, VideoItems> mGroupVideoListCache;
    private Map<String, GroupItems> mGroupListCache;
    /**
     * Keyed by the raw library id, not lower-cased, unlike most other maps.
     */
    private Map<String, List<?>> mTimelineCache;
    private Map<String, com.zalvono.dsvideo.VideoItems> mPhoneVideoListCache;
    private Map<String, FolderContentVo> mPhoneFolderCache;
    private Map<String, com.zalvono.dsvideo.VideoItem> mPhoneVideoItemCache;
    private Map<String, com.zalvono.dsvideo.VideoItems> mPhoneGroupVideoListCache;
    /**
     * Keyed by the raw group type string, with no prefix and no lower-casing.
     */
    private Map<String, GroupVo.Groups> mGroupCache;

    private CacheManager() {
        mVideoListCache = new HashMap<>();
        mFolderCache = new HashMap<>();
        mVideoItemCache = new HashMap<>();
        mCollectionVideoListCache = new HashMap<>();
        mHomePageVideoListCache = new HashMap<>();
        mGroupVideoListCache = new HashMap<>();
        mGroupListCache = new HashMap<>();
        mTimelineCache = new HashMap<>();
        mPhoneVideoListCache = new HashMap<>();
        mPhoneFolderCache = new HashMap<>();
        mPhoneVideoItemCache = new HashMap<>();
        mPhoneGroupVideoListCache = new HashMap<>();
        mGroupCache = new HashMap<>();
    }

    /**
     * Only the first call, or first calls that race, take the lock; later calls return the field
     * without locking.
     */
    public static CacheManager getInstance() {
        if (sInstance == null) {
            synchronized (CacheManager.class) {
                if (sInstance == null) {
                    sInstance = new CacheManager();
                }
            }
        }
        return sInstance;
    }

    //*****************   Loaded libraries  *****************

    public void setLoadedLibraries(LibraryListVo data) {
        this.mLoadedLibraries = data;
    }

    public LibraryListVo getLoadedLibraries() {
        return mLoadedLibraries;
    }

    public void clearLoadedLibraries() {
        mLoadedLibraries = null;
    }

    //*****************   Home page libraries  *****************

    public void setHomePageLibraries(LibraryListVo data) {
        mHomePageLibraries = data;
    }

    public LibraryListVo getHomePageLibraries() {
        return mHomePageLibraries;
    }

    public void clearHomePageLibraries() {
        mHomePageLibraries = null;
    }

    //*****************   Home video list  *****************

    public void putHomeVideoListCache(Library library, VideoItems videoItems) {
        // getUniqueKey must not return null, because the key builder lower-cases it.
        String key = getHomeVideoListKey(library.getUniqueKey());
        mHomePageVideoListCache.put(key, videoItems);
    }

    public VideoItems getHomeVideoListCache(Library library) {
        String key = getHomeVideoListKey(library.getUniqueKey());
        return mHomePageVideoListCache.get(key);
    }

    public void clearHomeVideoListCache() {
        mHomePageVideoListCache.clear();
    }

    /**
     * Example: a library key of "MyLib" gives "Home:mylib". The prefix keeps home keys apart from
     * other key shapes.
     */
    private String getHomeVideoListKey(String libraryKey) {
        return "Home:" + libraryKey.toLowerCase(Locale.US);
    }

    //*****************   Video list  *****************

    public void putVideoListCache(Library library, String videoCategory, VideoItems videoItems) {
        String key = getVideoListKey(library.getUniqueKey(), videoCategory);
        mVideoListCache.put(key, videoItems);
    }

    public void removeVideoListCache(Library library, String videoCategory) {
        String key = getVideoListKey(library.getUniqueKey(), videoCategory);
        mVideoListCache.remove(key);
    }

    public VideoItems getVideoListCache(Library library, String videoCategory) {
        String key = getVideoListKey(library.getUniqueKey(), videoCategory);
        return mVideoListCache.get(key);
    }

    /**
     * Empties the phone video-list map as well as the TV one.
     */
    public void clearVideoListCache() {
        mVideoListCache.clear();
        mPhoneVideoListCache.clear();
    }

    /**
     * Same key format as the TV overload, but the entry is stored in the separate phone map.
     */
    public void putVideoListCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String videoCategory, com.zalvono.dsvideo.VideoItems videoItems) {
        mPhoneVideoListCache.put(getVideoListKey(library.getUniqueKey(), videoCategory), videoItems);
    }

    public void removeVideoListCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String videoCategory) {
        mPhoneVideoListCache.remove(getVideoListKey(library.getUniqueKey(), videoCategory));
    }

    public com.zalvono.dsvideo.VideoItems getVideoListCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String videoCategory) {
        return mPhoneVideoListCache.get(getVideoListKey(library.getUniqueKey(), videoCategory));
    }

    /**
     * Plain concatenation with no separator, for example "Lib1" and "All" give "lib1all".
     */
    private String getVideoListKey(String libraryKey, String videoCategory) {
        return libraryKey.toLowerCase(Locale.US) + videoCategory.toLowerCase(Locale.US);
    }
    
    //*****************   Collection video list  *****************
    
    public void putCollectionVideoListCache(String collectionId, VideoItems videoItems) {
        String key = getCollectionVideoListKey(collectionId);
        mCollectionVideoListCache.put(key, videoItems);
    }

    public void removeCollectionVideoListCache(String collectionId) {
        String key = getCollectionVideoListKey(collectionId);
        mCollectionVideoListCache.remove(key);
    }

    public VideoItems getCollectionVideoListCache(String collectionId) {
        String key = getCollectionVideoListKey(collectionId);
        return mCollectionVideoListCache.get(key);
    }

    public void clearCollectionVideoListCache() {
        mCollectionVideoListCache.clear();
    }

    /**
     * A null id maps to "Collection:", the same entry as an empty id. The id is not lower-cased,
     * so lookups here are case-sensitive.
     */
    private String getCollectionVideoListKey(String collectionId) {
        return "Collection:" + (collectionId == null ? "" : collectionId);
    }

    //*****************   Folder content  *****************

    public void addFolderContentCache(Library library, String folderId, FolderItems data) {
        String key = getFolderKey(library, folderId);
        mFolderCache.put(key, data);
    }

    public FolderItems getFolderContentCache(Library library, String folderId) {
        String key = getFolderKey(library, folderId);
        return mFolderCache.get(key);
    }

    public void removeFolderContentCache(Library library, String folderId) {
        String key = getFolderKey(library, folderId);
        mFolderCache.remove(key);
    }

    /**
     * Empties the phone folder map as well.
     */
    public void clearFolderContentCache() {
        mFolderCache.clear();
        mPhoneFolderCache.clear();
    }

    public void addFolderContentCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String folderId, FolderContentVo data) {
        mPhoneFolderCache.put(getFolderKey(library.getUniqueKey(), folderId), data);
    }

    public FolderContentVo getFolderContentCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String folderId) {
        return mPhoneFolderCache.get(getFolderKey(library.getUniqueKey(), folderId));
    }

    public void removeFolderContentCache(com.zalvono.dsvideo.vos.video.LibraryListVo.Library library, String folderId) {
        mPhoneFolderCache.remove(getFolderKey(library.getUniqueKey(), folderId));
    }

    /**
     * Builds the same string as the Library overload below, for example "Lib" and "F01" give
     * "folderlibf01". A null folderId throws.
     */
    private String getFolderKey(String libraryKey, String folderId) {
        return "folder" + libraryKey.toLowerCase(Locale.US) + folderId.toLowerCase(Locale.US);
    }

    private String getFolderKey(Library library, String folderId) {
        return "folder" + library.getUniqueKey().toLowerCase(Locale.US) + folderId.toLowerCase(Locale.US);
    }

    //*****************   Video item  *****************

    public void putVideoItemCache(String videoType, String videoId, VideoItem videoItem) {
        String key = getVideoItemKey(videoType, videoId);
        mVideoItemCache.put(key, videoItem);
    }

    public void removeVideoItemCache(String videoType, String videoId) {
        String key = getVideoItemKey(videoType, videoId);
        mVideoItemCache.remove(key);
    }

    public VideoItem getVideoItemCache(String videoType, String videoId) {
        String key = getVideoItemKey(videoType, videoId);
        return mVideoItemCache.get(key);
    }

    /**
     * Empties the phone video-item map as well.
     */
    public void clearVideoItemCache() {
        mVideoItemCache.clear();
        mPhoneVideoItemCache.clear();
    }

    public void putVideoItemCache(Common.VideoType videoType, String videoId, com.zalvono.dsvideo.VideoItem videoItem) {
        mPhoneVideoItemCache.put(getVideoItemKey(videoType.toString(), videoId), videoItem);
    }

    public void removeVideoItemCache(Common.VideoType videoType, String videoId) {
        mPhoneVideoItemCache.remove(getVideoItemKey(videoType.toString(), videoId));
    }

    public com.zalvono.dsvideo.VideoItem getVideoItemCache(Common.VideoType videoType, String videoId) {
        return mPhoneVideoItemCache.get(getVideoItemKey(videoType.toString(), videoId));
    }

    /**
     * Example: "movie" and "AB12" give "movieab12".
     */
    private String getVideoItemKey(String videoType, String videoId) {
        return videoType + videoId.toLowerCase(Locale.US);
    }

    //*****************   Collection list  *****************

    public void setCollectionsCache(CollectionListVo.Collections collections) {
        mCollections = collections;
    }

    public CollectionListVo.Collections getCollectionsCache() {
        return mCollections;
    }

    public void clearCollectionListCache() {
        mCollections = null;
    }

    //*****************   Timeline list  *****************

    /**
     * Holds the TV screens' model.TimelineItem groups or the phone screens' own; a getter call
     * states which. Each program's login clears the cache, so one session holds one kind.
     */
    public void putTimelineItemCache(String libraryId, List<?> timelineItems) {
        mTimelineCache.put(libraryId, timelineItems);
    }

    public void removeTimelineItemCache(String libraryId) {
        mTimelineCache.remove(libraryId);
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException only when an element is read, not
     * here.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getTimelineItemCache(String libraryId) {
        return (List<T>) mTimelineCache.get(libraryId);
    }

    public void clearTimelineItemCache() {
        mTimelineCache.clear();
    }

    //*****************   Group video list  *****************

    public void putGroupVideoListCache(Library library, String groupType, String groupTitle, VideoItems videoItems) {
        String key = getGroupVideoListKey(library.getUniqueKey(), groupType, groupTitle);
        mGroupVideoListCache.put(key, videoItems);
    }

    public void removeGroupVideoListCache(Library library, String groupType, String groupTitle) {
        String key = getGroupVideoListKey(library.getUniqueKey(), groupType, groupTitle);
        mGroupVideoListCache.remove(key);
    }

    public VideoItems getGroupVideoListCache(Library library, String groupType, String groupTitle) {
        String key = getGroupVideoListKey(library.getUniqueKey(), groupType, groupTitle);
        return mGroupVideoListCache.get(key);
    }

    /**
     * Empties the phone recording-group map as well.
     */
    public void clearGroupVideoListCache() {
        mGroupVideoListCache.clear();
        mPhoneGroupVideoListCache.clear();
    }

    /**
     * Phone recording groups: groupType is the recording list type (channel or program).
     */
    public void putGroupVideoListCache(int groupType, String groupTitle, com.zalvono.dsvideo.VideoItems videoItems) {
        // The library part is empty and the int is turned into text, so groupType 1 with "News"
        // gives the key "1news".
        mPhoneGroupVideoListCache.put(getGroupVideoListKey("", String.valueOf(groupType), groupTitle), videoItems);
    }

    public void removeGroupVideoListCache(int groupType, String groupTitle) {
        mPhoneGroupVideoListCache.remove(getGroupVideoListKey("", String.valueOf(groupType), groupTitle));
    }

    public com.zalvono.dsvideo.VideoItems getGroupVideoListCache(int groupType, String groupTitle) {
        return mPhoneGroupVideoListCache.get(getGroupVideoListKey("", String.valueOf(groupType), groupTitle));
    }

    private String getGroupVideoListKey(String libraryKey, String groupType, String groupTitle) {
        return libraryKey.toLowerCase(Locale.US) + groupType.toLowerCase(Locale.US) + groupTitle.toLowerCase(Locale.US);
    }

    //*****************   Group list  *****************

    public void putGroupListCache(Library library, String groupType, GroupItems groupItems) {
        String key = getGroupListKey(library.getUniqueKey(), groupType);
        mGroupListCache.put(key, groupItems);
    }

    public void removeGroupListCache(Library library, String groupType) {
        String key = getGroupListKey(library.getUniqueKey(), groupType);
        mGroupListCache.remove(key);
    }

    public GroupItems getGroupListCache(Library library, String groupType) {
        String key = getGroupListKey(library.getUniqueKey(), groupType);
        return mGroupListCache.get(key);
    }

    /**
     * Also empties the phone first-page group map, mGroupCache.
     */
    public void clearGroupListCache() {
        mGroupListCache.clear();
        mGroupCache.clear();
    }

    /**
     * The phone's first page of recording groups, keyed by the recording list type as a string.
     */
    public void putGroupCache(String groupType, GroupVo.Groups groups) {
        mGroupCache.put(groupType, groups);
    }

    public void removeGroupCache(String groupType) {
        mGroupCache.remove(groupType);
    }

    public GroupVo.Groups getGroupCache(String groupType) {
        return mGroupCache.get(groupType);
    }

    /**
     * Same format as getVideoListKey, but the entries live in a separate map.
     */
    private String getGroupListKey(String libraryKey, String groupType) {
        return libraryKey.toLowerCase(Locale.US) + groupType.toLowerCase(Locale.US);
    }

    //*****************   Operations  *****************

    public void updateVideoWatchRatio(VideoItem videoItem) {
        // Find in VideoListCache
        String[] categories = {
                Constants.VIDEO_CATEGORY_ALL, Constants.VIDEO_CATEGORY_RECENTLY_ADDED,
                Constants.VIDEO_CATEGORY_RECENTLY_WATCHED, Constants.VIDEO_CATEGORY_RECENTLY_RELEASE
        };
        // The library key is rebuilt from the item's library id followed by its type, not from a
        // Library object. Only lists stored under a unique key of that form are found here.
        String libKey = videoItem.getLibraryId() + videoItem.getType();

        // Only these four categories are looked up. Lists cached under other category strings keep
        // their old ratio.
        for (String cat : categories) {
            String key = getVideoListKey(libKey, cat);
            VideoItems videoItems = mVideoListCache.get(key);
            updateVideoWatchRatio(videoItems, videoItem);
        }

        // Find in HomePageVideoListCache
        VideoItems homeItems = mHomePageVideoListCache.get(getHomeVideoListKey(libKey));
        updateVideoWatchRatio(homeItems, videoItem);

        // Find in GroupVideoListCache
        for (VideoItems videoItems : mGroupVideoListCache.values()) {
            updateVideoWatchRatio(videoItems, videoItem);
        }

        // Find in CollectionVideoListCache
        for (VideoItems videoItems : mCollectionVideoListCache.values()) {
            updateVideoWatchRatio(videoItems, videoItem);
        }
    }

    /**
     * A null list is skipped. Matching needs both id and type to be equal. Every matching entry is
     * updated, so duplicates in one list all change. The phone maps are never touched here.
     */
    private void updateVideoWatchRatio(VideoItems videoItems, VideoItem videoItem) {
        if (videoItems != null) {
            for (VideoItem item : videoItems.getItems()) {
                if (item.getId().equals(videoItem.getId()) && item.getType().equals(videoItem.getType())) {
                    item.setWatchRatio(videoItem.getWatchRatio());

                    Utils.updateFileWatchRatio(item, videoItem);
                }
            }
        }
    }

    /**
     * Together these calls reset every field and map, phone ones included, because several clear
     * methods empty two maps each.
     */
    public void clear() {
        clearLoadedLibraries();
        clearHomePageLibraries();
        clearHomeVideoListCache();
        clearVideoListCache();
        clearFolderContentCache();
        clearVideoItemCache();
        clearCollectionListCache();
        clearCollectionVideoListCache();
        clearGroupVideoListCache();
        clearGroupListCache();
        clearTimelineItemCache();
    }
}
