package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvono.dsvideo.loader.AllVideoListLoader;
import com.zalvono.dsvideo.loader.OnVideoListLoadListener;
import com.zalvono.dsvideo.loader.VideoListLoader;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.vos.video.VideoListV2Vo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The paging rules the library lists rest on (VideoListLoader): pages of LIMIT_PER_FETCH from the
 * loaded count, the first page cached and grown by later pages, a cached list served without a
 * request until a forced refresh, and a call made while a page loads dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListLoaderTest {

    private static final int TOTAL = 150;

    @Test
    public void pagesGrowTheCachedFirstPageUntilAllAreLoaded() {
        CacheManager.getInstance().clear();
        List<Integer> asked = new ArrayList<>();
        OnVideoListLoadListener[] pending = new OnVideoListLoadListener[1];
        VideoListLoader loader = new AllVideoListLoader(new LibraryListVo.Library("Movie", "0", "movie")) {
            @Override
            protected void loadVideoListInternal(int offset, int limit, OnVideoListLoadListener listener) {
                asked.add(offset);
                assertEquals(VideoListLoader.LIMIT_PER_FETCH, limit);
                pending[0] = listener;
            }
        };
        List<VideoItems> got = new ArrayList<>();
        OnVideoListLoadListener collect = new OnVideoListLoadListener() {
            @Override
            public void onVideoListLoaded(VideoItems items) {
                got.add(items);
            }

            @Override
            public void onGetError(int code) {
            }
        };

        loader.refresh(false, collect);
        assertTrue(loader.isLoading());
        loader.loadMore(collect);                                  // dropped while the first page loads
        pending[0].onVideoListLoaded(page(0, 100));
        assertTrue(loader.needLoadMore());
        loader.loadMore(collect);
        pending[0].onVideoListLoaded(page(100, 50));
        assertEquals(List.of(0, 100), asked);
        assertFalse(loader.needLoadMore());
        assertEquals(150, got.get(0).getVideos().size());          // the first page holds the second too

        loader.refresh(false, collect);                            // from the cache, no request
        assertEquals(2, asked.size());
        assertSame(got.get(0), got.get(2));
        assertFalse(loader.needLoadMore());

        loader.refresh(true, collect);                             // forced: the server again
        assertEquals(List.of(0, 100, 0), asked);
    }

    /** A reply of the version 2 list: videos [offset, offset + count) of TOTAL. */
    private static VideoItems page(int offset, int count) {
        JsonArray movies = new JsonArray();
        for (int i = offset; i < offset + count; i++) {
            JsonObject movie = new JsonObject();
            movie.addProperty("id", i);
            movie.addProperty("title", "Movie " + i);
            movies.add(movie);
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("total", TOTAL);
        data.add("movies", movies);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return VideoItems.createFromVideoListV2Vo(new Gson().fromJson(reply, VideoListV2Vo.class));
    }
}
