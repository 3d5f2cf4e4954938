/*
 * Lists the videos of one recording group, named by a title and an integer type, and feeds
 * VideoListLoader's paging. Cache entries are keyed by type and title rather than by library, and
 * the library adds only its id to the request. Results and errors from ConnectionManager go
 * straight to the listener.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class RecordingGroupVideoListLoader extends VideoListLoader {

    /**
     * Type and title together form both the request parameters and the cache key.
     */
    private final int mType;
    private final String mTitle;

    public RecordingGroupVideoListLoader(LibraryListVo.Library library, String title, int type) {
        super(library);
        mTitle = title;
        mType = type;
    }

    @Override
    public void clearCache() {
        getCacheManager().removeGroupVideoListCache(mType, mTitle);
    }

    @Override
    public void putVideoCache(VideoItems items) {
        getCacheManager().putGroupVideoListCache(mType, mTitle, items);
    }

    @Override
    public VideoItems getVideoCache() {
        return getCacheManager().getGroupVideoListCache(mType, mTitle);
    }

    @Override
    protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
        ConnectionManager.getRecordingVideoList(mTitle, mType, getLibrary().getId(), offset, limit,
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
                        // A certificate fingerprint failure reaches the listener as ERROR_SSL, so
                        // the caller handles it like any other error code.
                        listener.onGetError(ErrorCode.ERROR_SSL);
                    }
                });
    }
}
