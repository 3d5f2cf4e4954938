/*
 * Loads the video list for one recording group, keyed by a type and title. The first page comes
 * from the cache manager when present, otherwise it is fetched through ConnectionManager and
 * written back to that cache. Refresh can clear the cache entry first, so the next load goes to
 * the server. Errors, including certificate fingerprint failures mapped to ERROR_SSL, reach the
 * listener.
 */
package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

/**
 * A loader showing recording video list.
 */

public class RecordingGroupLoader extends VideoListLoader {

    /**
     * Together with mType, this keys the group cache entry and the server query.
     */
    private String mTitle;
    private int mType;

    public RecordingGroupLoader(LibraryListVo.Library library, String title, int type) {
        super(library);
        mTitle = title;
        mType = type;
    }

    @Override
    public boolean loadALot() {
        return true;
    }

    @Override
    public void refresh(boolean refresh, final OnVideoListLoadListener listener) {
        if (refresh) {
            getCacheManager().removeGroupVideoListCache(mType, mTitle);
        }
        // Always requests offset 0 with limit 1000, so it either reads or refills the cached first
        // page.
        loadVideoList(0, 1000, listener);
    }

    @Override
    public void loadVideoList(final int offset, int limit, final OnVideoListLoadListener listener) {
        VideoItems cachedVideoItems = getCacheManager().getGroupVideoListCache(mType, mTitle);
        // Only offset 0 is served from cache; later pages always go to the network.
        if (cachedVideoItems != null && offset == 0) {
            listener.onVideoListLoaded(cachedVideoItems);
        } else {
            ConnectionManager.getRecordingVideoList(mTitle, mType, getLibrary().getId(), offset, limit, new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoItems items) {
                    if (offset == 0) {
                        getCacheManager().putGroupVideoListCache(mType, mTitle, items);
                    }
                    listener.onVideoListLoaded(items);
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    listener.onGetError(ErrorCode.ERROR_SSL);
                }

                @Override
                public void onGetError(int reason) {
                    listener.onGetError(reason);
                }
            });
        }
    }
}
