/*
 * Pages through the contents of one folder in a library, 100 items per request, and keeps the
 * first page in the shared CacheManager under the library and folder id. refresh resets the
 * counters and can drop that cache entry before loading from offset 0, while loadMore continues
 * from mTotalLoaded. loadVideoList answers a cached first page directly. Otherwise it sets
 * mIsLoading, calls ConnectionManager.getFolderContent and updates the counters from the response.
 * needLoadMore tells callers whether the server reported more items than have been loaded.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class FolderContentLoader {

    public static final int LIMIT_PER_FETCH = 100;

    private final LibraryListVo.Library mLibrary;
    private final String mFolderId;
    private final CacheManager mCacheManager;

    /**
     * These hold the total from the server and the end of the loaded range, and both stay zero
     * until the first result.
     */
    private int mTotal;
    private int mTotalLoaded;
    private boolean mIsLoading = false;

    public FolderContentLoader(LibraryListVo.Library library, String folderId) {
        mLibrary = library;
        mFolderId = folderId;
        mCacheManager = CacheManager.getInstance();
    }

    public LibraryListVo.Library getLibrary() {
        return mLibrary;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    public void refresh(boolean isClearCache, OnLoadFolderContentListener listener) {
        // Resetting to zero makes the load start at offset 0, so a cached first page can be reused
        // when the cache is kept.
        mTotalLoaded = mTotal = 0;

        if (isClearCache) {
            getCacheManager().removeFolderContentCache(getLibrary(), getFolderId());
        }

        loadVideoList(mTotalLoaded, LIMIT_PER_FETCH, listener);
    }

    public void loadMore(OnLoadFolderContentListener listener) {
        loadVideoList(mTotalLoaded, LIMIT_PER_FETCH, listener);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean needLoadMore() {
        return mTotalLoaded < mTotal;
    }

    public void loadVideoList(final int offset,
                              final int limit,
                              final OnLoadFolderContentListener listener) {

        // A call made during an in-flight request returns with no callback.
        if (isLoading())
            return;

        FolderContentVo folderContentVo =
                mCacheManager.getFolderContentCache(getLibrary(), getFolderId());

        // Only offset 0 is answered from the cache, with counters taken from the cached object.
        // For example, total 250 with 100 cached contents leaves needLoadMore true.
        if (folderContentVo != null && offset == 0) {
            mTotal = folderContentVo.getData().getTotal();
            mTotalLoaded = folderContentVo.getData().getFolderContents().size();
            listener.onLoadFolderContent(folderContentVo);
            return;
        }

        String libraryId = getLibrary().getId();
        String libraryType = getLibrary().getType();
        mIsLoading = true;

        ConnectionManager.getFolderContent(
                mFolderId, libraryType, libraryId, offset, limit,
                new ConnectionManager.GetFolderContentListener() {

                    @Override
                    public void onGetFolderContent(FolderContentVo vo) {
                        mIsLoading = false;
                        mTotal = vo.getData().getTotal();
                        // The value uses the response's offset. Offset 100 with 100 contents gives
                        // 200, so with total 250 one more page is needed.
                        mTotalLoaded = vo.getData().getOffset()
                                + vo.getData().getFolderContents().size();

                        if (offset == 0) {
                            mCacheManager.addFolderContentCache(getLibrary(),
                                    getFolderId(), vo);
                        } else {
                            // Later pages are appended to the list inside the cached object, but
                            // the listener still gets only this page.
                            if (folderContentVo != null) {
                                folderContentVo.getData().getFolderContents()
                                        .addAll(vo.getData().getFolderContents());
                            }
                        }

                        listener.onLoadFolderContent(vo);
                    }

                    @Override
                    public void onGetError(int errCode) {
                        mIsLoading = false;
                        listener.onGetError(errCode);
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        mIsLoading = false;
                    }
                });
    }
}
