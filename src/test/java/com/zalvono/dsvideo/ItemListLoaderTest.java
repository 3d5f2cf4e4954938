package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.loader.ItemListLoader;
import com.zalvono.dsvideo.loader.OnItemListLoadListener;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.net.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The paging rules that the TV lists' load-more rests on (ItemListLoader): pages of
 * LIMIT_PER_FETCH from the loaded count, a call made while a page loads dropped, later pages
 * growing the cached first page, a cached list served without a request until a forced refresh;
 * a server error reaches the listener as its code, any other failure as a network error, and an
 * aborted load reaches it not at all.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemListLoaderTest {

    private static final int TOTAL = 150;

    private final List<Integer> asked = new CopyOnWriteArrayList<>();
    private final List<GeneralItems> got = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private volatile IOException failure;

    private final ItemListLoader loader = new ItemListLoader() {
        private GeneralItems cached;

        @Override
        protected GeneralItems fetch(int offset, int limit) throws IOException {
            asked.add(offset);
            if (failure != null) {
                throw failure;
            }
            return page(offset, Math.min(limit, TOTAL - offset));
        }

        @Override
        protected GeneralItems getItemCache() {
            return cached;
        }

        @Override
        protected void putItemCache(GeneralItems items) {
            cached = items;
        }

        @Override
        protected void clearItemCache() {
            cached = null;
        }
    };

    private final OnItemListLoadListener listener = new OnItemListLoadListener() {
        @Override
        public void onVideoListLoaded(GeneralItems items) {
            got.add(items);
        }

        @Override
        public void onGetError(int errorCode) {
            errors.add(errorCode);
        }
    };

    @Test
    public void pagesGrowTheCachedFirstPageUntilAllAreLoaded() throws Exception {
        loader.refresh(false, listener);
        assertTrue(loader.isLoading());
        loader.loadMore(listener);                                 // dropped while the first page loads
        settle();
        assertEquals(100, got.get(0).getItems().size());
        assertTrue(loader.needLoadMore());
        loader.loadMore(listener);
        settle();
        assertEquals(List.of(0, 100), asked);
        assertFalse(loader.needLoadMore());
        assertEquals(150, got.get(0).getItems().size());          // the first page holds the second too

        loader.refresh(false, listener);                          // from the cache, no request
        assertEquals(2, asked.size());
        assertSame(got.get(0), got.get(2));
        loader.refresh(true, listener);                           // forced: the server again
        settle();
        assertEquals(List.of(0, 100, 0), asked);
    }

    @Test
    public void failuresReachTheListenerAsCodesAndAnAbortedLoadNotAtAll() throws Exception {
        failure = new WebApiException(105);
        loader.refresh(true, listener);
        settle();
        failure = new IOException("no route");
        loader.refresh(true, listener);
        settle();
        assertEquals(List.of(105, ErrorCode.NETWORK_ERROR), errors);

        failure = null;
        loader.refresh(true, listener);
        loader.abort();
        assertFalse(loader.isLoading());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(got.isEmpty());
        assertFalse(loader.needLoadMore());
    }

    /** Runs the main looper until the load in flight has reported. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 500 && loader.isLoading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(loader.isLoading());
    }

    /** A page of a list of TOTAL: items [from, from + count). */
    private static GeneralItems page(int from, int count) {
        return new GeneralItems<Integer>() {
            {
                offset = from;
                total = TOTAL;
                for (int i = from; i < from + count; i++) {
                    addItem(i);
                }
            }
        };
    }
}
