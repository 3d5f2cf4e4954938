package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

/**
 * Pages through one video list of a library, LIMIT_PER_FETCH videos at a time, and counts loaded
 * videos against the server total. Subclasses say which list to request and where its first page
 * is cached.
 */
public abstract class VideoListLoader {

    public static final int LIMIT_PER_FETCH = 100;

    private final LibraryListVo.Library mLibrary;
    private final CacheManager mCacheManager;

    private int mTotal;
    private int mTotalLoaded;
    private boolean mIsLoading = false;

    public VideoListLoader(LibraryListVo.Library library) {
        mLibrary = library;
        mCacheManager = CacheManager.getInstance();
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

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * False before any load, because both counters start at 0.
     */
    public boolean needLoadMore() {
        return mTotalLoaded < mTotal;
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

    public abstract void clearCache();

    public abstract void putVideoCache(VideoItems items);

    /**
     * The cached first page, or null when there is none.
     */
    public abstract VideoItems getVideoCache();

    /**
     * Requests videos [offset, offset + limit) and reports the page or an error to listener.
     */
    protected abstract void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener);
}
