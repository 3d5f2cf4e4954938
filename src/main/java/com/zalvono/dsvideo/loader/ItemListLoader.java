package com.zalvono.dsvideo.loader;

import android.os.AsyncTask;

import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.net.ErrorCode;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;

/**
 * Pages through one server list of the TV screens, LIMIT_PER_FETCH items at a time, counting the
 * loaded items against the server's total. The request runs in a NetworkTask over the synchronous
 * WebApiConnectionManager; a subclass says which list it is and, where it keeps one, the cache of
 * its first page (none by default). The phone's VideoListLoader pages on the same counters.
 */
public abstract class ItemListLoader {

    public static final int LIMIT_PER_FETCH = 100;

    protected int mTotal;
    protected int mTotalLoaded;
    protected boolean mIsLoading = false;
    private NetworkTask<Void, Void, GeneralItems> mTask;

    public void refresh(boolean isClearCache, OnItemListLoadListener listener) {
        // Counters are zeroed, so needLoadMore is false until a cache hit or a response sets them.
        mTotalLoaded = mTotal = 0;
        if (isClearCache) {
            clearItemCache();
        }
        loadItems(mTotalLoaded, listener);
    }

    public void loadMore(OnItemListLoadListener listener) {
        loadItems(mTotalLoaded, listener);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * False before any load, because both counters start at 0.
     */
    public boolean needLoadMore() {
        return mTotalLoaded < mTotal;
    }

    /**
     * Drops the request in flight: its listener is not called.
     */
    public void abort() {
        if (mTask != null) {
            mTask.abort();
        }
        mIsLoading = false;
    }

    private void loadItems(final int offset, final OnItemListLoadListener listener) {
        // A call made while a request is in flight is dropped, and its listener is not called.
        if (isLoading()) {
            return;
        }
        final GeneralItems cached = getItemCache();
        // The cache only serves offset 0; later pages always come from the server.
        if (cached != null && offset == 0) {
            mTotal = cached.getTotal();
            mTotalLoaded = cached.getItems().size();
            listener.onVideoListLoaded(cached);
            return;
        }
        mIsLoading = true;
        mTask = new NetworkTask<Void, Void, GeneralItems>() {
            @Override
            protected GeneralItems doNetworkAction() throws IOException {
                return fetch(offset, LIMIT_PER_FETCH);
            }
        };
        mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<GeneralItems>() {
            @Override
            public void onComplete(GeneralItems items) {
                mIsLoading = false;
                mTotal = items.getTotal();
                mTotalLoaded = items.getOffset() + items.getItems().size();
                if (offset == 0) {
                    putItemCache(items);
                } else if (cached != null) {
                    // Later pages extend the cached first page, so an offset-0 cache hit returns
                    // everything loaded so far.
                    cached.getItems().addAll(items.getItems());
                }
                listener.onVideoListLoaded(items);
            }
        });
        mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mIsLoading = false;
                listener.onGetError(e instanceof WebApiException
                        ? ((WebApiException) e).getError() : ErrorCode.NETWORK_ERROR);
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests items [offset, offset + limit) of the list; runs off the main thread.
     */
    protected abstract GeneralItems fetch(int offset, int limit) throws IOException;

    /**
     * The cached first page, or null when there is none.
     */
    protected GeneralItems getItemCache() {
        return null;
    }

    protected void putItemCache(GeneralItems items) {
    }

    protected void clearItemCache() {
    }
}
