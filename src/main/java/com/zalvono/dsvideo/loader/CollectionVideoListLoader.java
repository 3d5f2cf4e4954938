/*
 * Lists the videos of one collection along two paths. The VideoItems path from VideoListLoader
 * fetches through ConnectionManager callbacks and caches under the library with a fixed key. The
 * GeneralItems path fetches with a blocking WebApiConnectionManager call and caches by collection
 * id. Both request the collection's videos by mCollectionId with an offset and a limit.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;

/**
 * Lists the videos of one collection. Cache entries use this library with the fixed key
 * "collection_video"; the TV's (from a model Collection) are kept by collection id.
 */
public class CollectionVideoListLoader extends VideoListLoader {

    /**
     * This fixed string takes the place of a VideoCategory in the library-level cache key.
     */
    private final String mVideoCategory = "collection_video";
    private final String mCollectionId;

    public CollectionVideoListLoader(LibraryListVo.Library library) {
        super(library);
        // With this constructor, the library's own id is used as the collection id.
        mCollectionId = library.getId();
    }

    /**
     * The TV's list of a collection's videos; the library is not used.
     */
    public CollectionVideoListLoader(Library library, Collection collection) {
        // The base class gets category ALL, but requests still go by mCollectionId.
        super(library, Common.VideoCategory.ALL);
        mCollectionId = collection.getId();
    }

    @Override
    protected GeneralItems fetch(int offset, int limit) throws IOException {
        // This is a blocking call that may throw IOException to the caller, and offset and limit
        // pass through unchanged.
        return WebApiConnectionManager.getInstance().getCollectionVideos(mCollectionId, offset, limit);
    }

    @Override
    protected GeneralItems getItemCache() {
        return getCacheManager().getCollectionVideoListCache(mCollectionId);
    }

    @Override
    protected void putItemCache(GeneralItems items) {
        // The cast requires the items to be a model VideoItems, and any other GeneralItems subtype
        // throws ClassCastException here.
        getCacheManager().putCollectionVideoListCache(mCollectionId, (com.zalvono.dsvideo.model.VideoItems) items);
    }

    @Override
    protected void clearItemCache() {
        getCacheManager().removeCollectionVideoListCache(mCollectionId);
    }

    @Override
    public void clearCache() {
        // The key is the library plus the fixed string and holds no collection id.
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
        // Only the collection id is sent, with no library id or filter, and results and error
        // codes go straight to the listener.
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
