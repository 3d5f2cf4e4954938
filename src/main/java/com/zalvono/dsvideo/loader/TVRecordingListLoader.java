/*
 * Pages through the recording groups of one API type, 100 per request, and keeps the first page in
 * the shared CacheManager keyed by the type's decimal string. refresh resets the counters and can
 * drop that entry, while loadMore continues from mTotalLoaded. Both go through loadVideoList,
 * which answers offset 0 from the cache when an entry exists. Otherwise it calls
 * ConnectionManager.getRecordingList while mIsLoading blocks overlapping requests.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class TVRecordingListLoader {

    public static final int LIMIT_PER_FETCH = 100;

    /**
     * The type is sent with each request, and its string form is the group cache key, so 3 becomes
     * "3".
     */
    private final int mApiType;
    private final CacheManager mCacheManager;

    private int mTotal;
    private int mTotalLoaded;
    private boolean mIsLoading = false;

    public TVRecordingListLoader(int apiType) {
        mApiType = apiType;
        mCacheManager = CacheManager.getInstance();
    }

    public void refresh(boolean isClearCache, OnGroupListLoadListener listener) {
        mTotalLoaded = mTotal = 0;

        if (isClearCache) {
            clearCache();
        }

        loadVideoList(mTotalLoaded, listener);
    }

    public void loadMore(OnGroupListLoadListener listener) {
        loadVideoList(mTotalLoaded, listener);
    }

    private void loadVideoList(
            final int offset,
            final OnGroupListLoadListener listener) {

        // Overlapping calls are dropped with no callback.
        if (isLoading())
            return;

        GroupVo.Groups groups = getVideoCache();
        // A cached first page sets the counters from its own group count and total.
        if (groups != null && offset == 0) {
            mTotalLoaded = groups.getGroups().size();
            mTotal = groups.getTotal();
            listener.onGroupListLoaded(groups);
            return;
        }
        mIsLoading = true;

        ConnectionManager.getRecordingList(mApiType, offset, LIMIT_PER_FETCH, new ConnectionManager.RecordingListListener() {
            @Override
            public void onGetGroupList(GroupVo groupVo) {
                mIsLoading = false;
                GroupVo.Groups data = groupVo.getData();
                mTotal = data.getTotal();
                // The value is the response offset plus the page size. Offset 0 with 100 groups
                // and total 130 leaves needLoadMore true.
                mTotalLoaded = data.getOffset() + data.getGroups().size();
                if (offset == 0) {
                    putVideoCache(data);
                } else {
                    // Later pages are appended to the cached first page's group list, and the
                    // listener receives just this page.
                    if (groups != null) {
                        groups.getGroups().addAll(data.getGroups());
                    }
                }
                if (listener != null) {
                    listener.onGroupListLoaded(data);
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
        mCacheManager.removeGroupCache(Integer.toString(mApiType));
    }

    public GroupVo.Groups getVideoCache() {
        return mCacheManager.getGroupCache(Integer.toString(mApiType));
    }

    public void putVideoCache(GroupVo.Groups items) {
        mCacheManager.putGroupCache(Integer.toString(mApiType), items);
    }
}
