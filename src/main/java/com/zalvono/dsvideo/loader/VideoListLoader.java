package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.io.IOException;
import java.util.Locale;

/**
 * Pages through one video list of a library, LIMIT_PER_FETCH videos at a time, and counts loaded
 * videos against the server total. The phone's loaders (a LibraryListVo.Library) are subclasses
 * that say which list to request and where its first page is cached; the TV's (a model Library
 * and a category) asks WebApiConnectionManager for the category's list and caches its first page
 * by library and category.
 */
public class VideoListLoader extends ItemListLoader {

    private final LibraryListVo.Library mLibrary;
    private final CacheManager mCacheManager;
    private final Library mTvLibrary;
    private final String mCategory;

    public VideoListLoader(LibraryListVo.Library library) {
        mLibrary = library;
        mCacheManager = CacheManager.getInstance();
        mTvLibrary = null;
        mCategory = null;
    }

    /**
     * The TV's list of one category ("all", "recently_added", … as the server sorts them).
     */
    public VideoListLoader(Library library, Common.VideoCategory category) {
        mLibrary = null;
        mCacheManager = CacheManager.getInstance();
        mTvLibrary = library;
        mCategory = category.toString().toLowerCase(Locale.US);
    }

    public LibraryListVo.Library getLibrary() {
        return mLibrary;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    public void refresh(boolean isClearCache, OnVideoListLoadListener listener) {
        // Counters are zeroed, so needLoadMore is false until a cache hit or a response sets them.
        mTotalLoaded = mTotal = 0;

        if (isClearCache) {
            clearCache();
        }

        loadVideoList(mTotalLoaded, listener);
    }

    public void loadMore(OnVideoListLoadListener listener) {
        loadVideoList(mTotalLoaded, listener);
    }

    private void loadVideoList(final int offset, final OnVideoListLoadListener listener) {
        // A call made while a request is in flight is dropped, and its listener is not called.
        if (isLoading()) {
            return;
        }

        final VideoItems cached = getVideoCache();
        // The cache only serves offset 0; later pages always come from the server.
        if (cached != null && offset == 0) {
            mTotal = cached.getTotal();
            mTotalLoaded = cached.getVideos().size();
            listener.onVideoListLoaded(cached);
            return;
        }
        mIsLoading = true;

        loadVideoListInternal(offset, LIMIT_PER_FETCH, new OnVideoListLoadListener() {
            @Override
            public void onVideoListLoaded(VideoItems items) {
                mIsLoading = false;
                mTotal = items.getTotal();
                // Example: offset 100 plus 40 videos gives 140.
                mTotalLoaded = items.getOffset() + items.getVideos().size();
                if (offset == 0) {
                    putVideoCache(items);
                } else if (cached != null) {
                    // Later pages extend the cached first page, which is also the list a caller
                    // got from the first load, so an offset-0 cache hit returns everything loaded
                    // so far.
                    cached.getVideos().addAll(items.getVideos());
                }
                listener.onVideoListLoaded(items);
            }

            @Override
            public void onGetError(int errCode) {
                mIsLoading = false;
                listener.onGetError(errCode);
            }
        });
    }

    /**
     * The phone list's cache and request; each phone loader gives its own, the TV's has none.
     */
    public void clearCache() {
    }

    public void putVideoCache(VideoItems items) {
    }

    /**
     * The cached first page, or null when there is none.
     */
    public VideoItems getVideoCache() {
        return null;
    }

    /**
     * Requests videos [offset, offset + limit) and reports the page or an error to listener.
     */
    protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        return WebApiConnectionManager.getInstance().getVideoList(mTvLibrary, mCategory, offset, limit);
    }

    @Override
    protected GeneralItems getItemCache() {
        return mCacheManager.getVideoListCache(mTvLibrary, mCategory);
    }

    @Override
    protected void putItemCache(GeneralItems items) {
        mCacheManager.putVideoListCache(mTvLibrary, mCategory, (com.zalvono.dsvideo.model.VideoItems) items);
    }

    @Override
    protected void clearItemCache() {
        mCacheManager.removeVideoListCache(mTvLibrary, mCategory);
    }
}
