package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

/**
 * Search of version 2 of the video APIs: the library's whole list narrowed by the keyword and
 * conditions held in the library's filter data. Results are not cached: the list showing them
 * appends each page itself, and a changed filter must always reach the server.
 */
public class VideoSearchLoaderV2 extends VideoListLoader {

    public VideoSearchLoaderV2(LibraryListVo.Library library) {
        super(library);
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
        ConnectionManager.getVideoList(
                getLibrary().getVideoType(), Common.VideoCategory.ALL, getLibrary().getId(),
                getLibrary().getFilterData(), offset, limit,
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
