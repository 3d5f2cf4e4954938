/*
 * Builds a play queue around one video: loadPlayQueueVideos fetches either the episodes of a TV
 * show or the items of a collection on a pool thread. It then stores the list, finds the starting
 * video's position in it and hands the list to a listener. The index accessors then let a player
 * step forward and back through that list. Until a load completes the list is null, so the
 * next/previous getters return INDEX_NONE and getVideoItem returns null. Collection lists pass
 * through CacheManager, so a later helper for the same collection reuses the stored result without
 * a request.
 */
package com.zalvono.dsvideo;

import android.os.AsyncTask;

import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.List;

public class PlayQueueHelper {

    /**
     * Returned by the next/previous getters when no such position exists; never a valid list
     * index.
     */
    public static final int INDEX_NONE = -1;

    private VideoItem mVideoItem;
    private String mTVShowId; // load all episodes when != null
    private String mCollectionId; // load all collection items when != null

    /**
     * Position of mVideoItem within mPlayQueueVideos; stays 0 if the video is not found in the
     * loaded list.
     */
    private int mCurrentPlayIndex = 0;
    private List<VideoItem> mPlayQueueVideos;

    private NetworkTask<Void, Void, VideoItems> mLoadVideosTask;

    private VideoLoadListener mListener;

    private WebApiConnectionManager mCM = WebApiConnectionManager.getInstance();
    private CacheManager mCacheManager = CacheManager.getInstance();

    public PlayQueueHelper(VideoItem videoItem, String tvShowId, String collectionId) {
        mVideoItem = videoItem;
        mTVShowId = tvShowId;
        mCollectionId = collectionId;
    }

    public interface VideoLoadListener {
        void onVideoLoaded(List<VideoItem> items);
    }

    /**
     * The TV show id wins when both ids are set. With neither set nothing is loaded and the
     * listener is never called.
     */
    public void loadPlayQueueVideos(VideoLoadListener listener) {
        mListener = listener;

        if (mTVShowId != null) {
            getTVShowEpisodes();
        } else if (mCollectionId != null) {
            loadCollectionVideos();
        }
    }

    private void getTVShowEpisodes() {
        // Aborting the earlier task before replacing it keeps the field pointing at one request at
        // a time.
        if (mLoadVideosTask != null) {
            mLoadVideosTask.abort();
        }

        mLoadVideosTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getTVShowEpisodes(mVideoItem.getLibraryId(), mTVShowId);
            }
        };
        mLoadVideosTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems result) {
                onVideoLoaded(result.getItems());
            }
        });
        mLoadVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
            }
        });
        mLoadVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Linear scan by id equality; the first match wins, and when nothing matches the previous
     * index is kept.
     */
    public void initCurrentPlayIndex() {
        if (mPlayQueueVideos == null) {
            return;
        }

        for (int i = 0; i < mPlayQueueVideos.size(); i++) {
            VideoItem item = mPlayQueueVideos.get(i);
            if (item.getId().equals(mVideoItem.getId())) {
                mCurrentPlayIndex = i;
                return;
            }
        }
    }

    private void loadCollectionVideos() {
        if (mLoadVideosTask != null) {
            mLoadVideosTask.abort();
        }

        // A cache hit calls onVideoLoaded synchronously, so the listener fires before
        // loadPlayQueueVideos returns.
        if (mCacheManager.getCollectionVideoListCache(mCollectionId) != null) {
            onVideoLoaded(mCacheManager.getCollectionVideoListCache(mCollectionId).getItems());
        } else {
            mLoadVideosTask = new NetworkTask<Void, Void, VideoItems>() {
                @Override
                protected VideoItems doNetworkAction() throws IOException {
                    return mCM.getCollectionVideos(mCollectionId, 0, 1000);
                }
            };
            mLoadVideosTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
                @Override
                public void onComplete(VideoItems result) {
                    // Stored before notifying, so later helpers for this collection take the cache
                    // path.
                    mCacheManager.putCollectionVideoListCache(mCollectionId, result);
                    onVideoLoaded(result.getItems());
                }
            });
            mLoadVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                }
            });
            mLoadVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Shared end point of both load paths: the index must be recomputed against the new list
     * before the listener reads it.
     */
    private void onVideoLoaded(List<VideoItem> videos) {
        mPlayQueueVideos = videos;
        initCurrentPlayIndex();
        if (mListener != null) {
            mListener.onVideoLoaded(mPlayQueueVideos);
        }
    }

    public List<VideoItem> getVideos() {
        return mPlayQueueVideos;
    }

    public int getCurrentPlayIndex() {
        return mCurrentPlayIndex;
    }

    /**
     * No range check here; getVideoItem returns null for an index outside the list.
     */
    public void setCurrentPlayIndex(int index) {
        mCurrentPlayIndex = index;
    }

    public VideoItem getVideoItem(int playIndex) {
        if (mPlayQueueVideos == null) {
            return null;
        }
        if (playIndex < 0 || playIndex >= mPlayQueueVideos.size()) {
            return null;
        }
        return mPlayQueueVideos.get(playIndex);
    }

    /**
     * Example: with 5 videos and current index 4, index 5 is not below 5, so the result is
     * INDEX_NONE.
     */
    public int getNextPlayIndex() {
        if (getVideos() != null) {
            int index = getCurrentPlayIndex() + 1;
            if (index < getVideos().size()) {
                return index;
            }
        }
        return INDEX_NONE;
    }

    /**
     * Only the lower bound is checked; from index 0 the result is INDEX_NONE.
     */
    public int getPreviousPlayIndex() {
        if (getVideos() != null) {
            int index = getCurrentPlayIndex() - 1;
            if (index >= 0) {
                return index;
            }
        }
        return INDEX_NONE;
    }

    public boolean hasNextVideo() {
        return getNextPlayIndex() != INDEX_NONE;
    }

    public boolean hasPreviousVideo() {
        return getPreviousPlayIndex() != INDEX_NONE;
    }
}
