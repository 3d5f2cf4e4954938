/*
 * Lists one library's videos in the RECENTLY_WATCHED category, supplying VideoListLoader with one
 * page at a time. The three cache methods share one entry keyed by the library plus the category's
 * string form. loadVideoListInternal sends the library's type, id and filter with the offset and
 * limit to ConnectionManager and forwards the items or error code to the listener.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class JustWatchVideoListLoader extends VideoListLoader {

    /**
     * The category is fixed here; its toString() is the cache key alongside the library, and it is
     * sent with each request.
     */
    private final Common.VideoCategory mVideoCategory = Common.VideoCategory.RECENTLY_WATCHED;

    public JustWatchVideoListLoader(LibraryListVo.Library library) {
        super(library);
    }

    @Override
    public void clearCache() {
        getCacheManager().removeVideoListCache(getLibrary(), mVideoCategory.toString());
    }

    @Override
    public void putVideoCache(VideoItems items) {
        getCacheManager().putVideoListCache(getLibrary(), mVideoCategory.toString(), items);
    }

    @Override
    public VideoItems getVideoCache() {
        return getCacheManager().getVideoListCache(getLibrary(), mVideoCategory.toString());
    }

    @Override
    protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
        // These values are fetched from the library on every call, so a filter set on it is used
        // by the next page requested.
        Common.VideoType videoType = getLibrary().getVideoType();
        String libraryId = getLibrary().getId();
        FilterData filterData = getLibrary().getFilterData();
        ConnectionManager.getVideoList(
                videoType, mVideoCategory, libraryId, filterData, offset, limit,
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
