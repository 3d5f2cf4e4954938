package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

/**
 * Lists the videos of one collection. Cache entries use this library with the fixed key
 * "collection_video".
 */
public class CollectionVideoListLoader extends VideoListLoader {

    private final String mVideoCategory = "collection_video";
    private final String mCollectionId;

    public CollectionVideoListLoader(LibraryListVo.Library library) {
        super(library);
        // The given library's id is used as the collection id.
        mCollectionId = library.getId();
    }

    @Override
    public void clearCache() {
        getCacheManager().removeVideoListCache(getLibrary(), mVideoCategory);
    }

    @Override
    public void putVideoCache(VideoItems items) {
        getCacheManager().putVideoListCache(getLibrary(), mVideoCategory, items);
    }

    @Override
    public VideoItems getVideoCache() {
        return getCacheManager().getVideoListCache(getLibrary(), mVideoCategory);
    }

    @Override
    protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
        // Only the collection id and page bounds are sent; there is no video type or filter,
        // unlike the category loaders.
        ConnectionManager.getCollectionVideoList(
                mCollectionId, offset, limit,
                new ConnectionManager.VideoListListener() {
                    @Override
                    public void onGetVideoList(VideoItems items) {
                        listener.onVideoListLoaded(items);
                    }

                    @Override
                    public void onGetError(int errCode) {
                        listener.onGetError(errCode);
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {

                    }
                });
    }
}
