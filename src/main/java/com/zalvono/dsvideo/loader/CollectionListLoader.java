/*
 * Pages through the server's list of collections and keeps the first page in the shared
 * CacheManager. refresh resets the counters and starts at offset 0, loadMore continues from
 * mTotalLoaded, and both go through loadVideoList. loadVideoList can answer a first page from the
 * cache without a request. mIsLoading blocks a second request while one is in flight, and
 * needLoadMore compares the loaded count with the server's total.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class CollectionListLoader {

    // -1 is requested when the server does not support collection paging
    public int LIMIT_PER_FETCH = (Utils.isSupportCollectionPaging()? 500 : -1);

    /**
     * These hold the server-reported item count and the end of the loaded range. needLoadMore is
     * true while mTotalLoaded is below mTotal.
     */
    private int mTotal;
    private int mTotalLoaded;
    private boolean mIsLoading = false;
    private final CacheManager mCacheManager = CacheManager.getInstance();

    public CollectionListLoader() {
    }

    public void refresh(boolean isClearCache, OnCollectionListLoadListener listener) {
        // Zeroing the counters makes the request start at offset 0, which is the only offset the
        // cache branch serves.
        mTotalLoaded = mTotal = 0;

        if (isClearCache) {
            clearCache();
        }

        loadVideoList(mTotalLoaded, listener);
    }

    public void loadMore(OnCollectionListLoadListener listener) {
        loadVideoList(mTotalLoaded, listener);
    }

    private void loadVideoList(
            final int offset,
            final OnCollectionListLoadListener listener) {

        // A call made during an in-flight request returns at once, and the listener gets no
        // callback.
        if (isLoading())
            return;

        CollectionListVo.Collections collections = getDataCache();
        // The cached object supplies the counters. For example, 500 cached of 1200 total gives
        // mTotalLoaded 500, so the next loadMore asks from offset 500.
        if (collections != null && offset == 0) {
            mTotal = collections.getTotal();
            mTotalLoaded = collections.getCollections().size();
            listener.onCollectionListLoaded(collections);
            return;
        }
        mIsLoading = true;

        ConnectionManager.getCollectionList(offset, LIMIT_PER_FETCH, new ConnectionManager.CollectionListListener() {

            @Override
            public void onGetCollectionList(CollectionListVo collectionListVo) {
                mIsLoading = false;
                CollectionListVo.Collections data = collectionListVo.getData();
                mTotal = data.getTotal();
                // The value comes from the response's own offset, not the requested one. Offset
                // 500 with 500 items gives 1000.
                mTotalLoaded = data.getOffset() + data.getCollections().size();
                if (offset == 0) {
                    putDataCache(data);
                } else {
                    // Later pages are appended to the list in the cached object, but the listener
                    // still receives only this page.
                    if (collections != null) {
                        collections.getCollections().addAll(data.getCollections());
                    }
                }
                if (listener != null) {
                    listener.onCollectionListLoaded(data);
                }
            }

            @Override
            public void onGetError(int errCode) {
                mIsLoading = false;
                if (listener != null) {
                    listener.onGetError(errCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                mIsLoading = false;
            }
        });
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean needLoadMore() {
        return mTotalLoaded < mTotal;
    }

    public void clearCache() {
        mCacheManager.clearCollectionListCache();
    }

    public CollectionListVo.Collections getDataCache() {
        return mCacheManager.getCollectionsCache();
    }

    public void putDataCache(CollectionListVo.Collections collections) {
        mCacheManager.setCollectionsCache(collections);
    }
}
