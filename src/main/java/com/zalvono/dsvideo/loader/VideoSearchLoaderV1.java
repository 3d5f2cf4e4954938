package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

/**
 * Keyword search of version 1 of the video APIs, in one library or, with a collection id, inside
 * that collection. Results are not cached: the list showing them appends each page itself.
 */
public class VideoSearchLoaderV1 extends VideoListLoader {

    private final String mCollectionId;
    private final String mQuery;

    public VideoSearchLoaderV1(LibraryListVo.Library library, String collectionId, String query) {
        super(library);
        mCollectionId = collectionId;
        mQuery = query;
    }

    @Override
    public void clearCache() {
        // Nothing is cached for a search.
    }

    @Override
    public void putVideoCache(VideoItems items) {
        // Nothing is cached for a search.
    }

    /**
     * Always null, so every search goes to the server.
     */
    @Override
    public VideoItems getVideoCache() {
        return null;
    }

    @Override
    protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
        // The connection manager passes its arguments on to the task as library id, keyword and
        // collection id: keyword, collection id and library id are given here in its order.
        ConnectionManager.getSearchVideoList(getLibrary().getVideoType(), mQuery, mCollectionId,
                getLibrary().getId(), offset, limit,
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
