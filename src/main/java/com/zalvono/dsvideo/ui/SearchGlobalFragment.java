/*
 * Searches every known video library at once for a Leanback search screen and shows one row of
 * cards for each library that has hits. onCreate loads the library list: the home-page list, or a
 * custom list with four fixed category libraries in front. Each list comes from CacheManager or
 * from the web API, and setLibraries stores a copy in mLibraries. Only a submitted query searches:
 * loadQuery writes the keyword into each library's filter data, then loadVideos sends one
 * getVideoList call per library to a fresh thread pool while an AsyncTask collects the answers off
 * the UI thread. Results are matched to libraries by list position. A search replaced by a newer
 * one is dropped because its executor no longer equals mExecutorService.
 */
package com.zalvono.dsvideo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.core.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.model.vo.LibraryListVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchGlobalFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchResultProvider {

    /**
     * When true, cancelling speech input on a screen with no result rows leaves the screen through
     * a back press.
     */
    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;
    private static final String TAG = "SearchGlobalFragment";
    private static final boolean DEBUG = false;
    private static final int REQUEST_SPEECH = 0x00000010;

    private final Handler mHandler = new Handler();
    private ArrayObjectAdapter mRowsAdapter;
    private String mQuery;
    private WebApiConnectionManager mCM;
    private List<Library> mLibraries;
    /**
     * The library-list request in flight; loading another list aborts it first.
     */
    private NetworkTask<Void, Void, LibraryListVo> mTask;
    private BackgroundHelper mBackgroundHelper;
    private String mBackgroundURI;
    private CacheManager mCacheManager;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the core count; with 4 cores that is 5 core threads and at most 9 threads,
     * and extra idle threads end after KEEP_ALIVE seconds.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * Names threads "Search Thread #1", "#2" and so on; the counter is static, so numbering
     * continues across every pool created.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Search Thread #" + mCount.getAndIncrement());
        }
    };
    /**
     * ThreadPoolExecutor adds threads beyond the core size only when this queue is full; past
     * that, the default policy rejects a submit with RejectedExecutionException. Every executor
     * from createExecutorService takes this same static queue instance.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(256);

    /**
     * Called by loadVideos once per search, so each search runs in its own pool.
     */
    public final ExecutorService createExecutorService() {
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }

    /**
     * Pool of the latest search; onPostExecute also compares it by identity to tell whether its
     * results are still current.
     */
    private ExecutorService mExecutorService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackgroundHelper = new BackgroundHelper(this);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mCM = WebApiConnectionManager.getInstance();
        mCacheManager = CacheManager.getInstance();

        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());

        // With the permission, the callback stays unset and the built-in recognizer runs. Without
        // it, recognition goes to an external activity whose text returns through
        // onActivityResult.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // SpeechRecognitionCallback is not required and
            // if not provided recognition will be handled using internal speech
            // recognizer, in which case you must have RECORD_AUDIO permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }

        // The library list is requested at creation, because a search can only run once mLibraries
        // is set.
        loadLibraries();
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBackgroundURI != null) {
            mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
        }
    }

    @Override
    public void onStop() {
        mBackgroundHelper.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExecutorService != null) {
            // Interrupts running getVideoList calls and discards queued ones when the screen is
            // destroyed.
            mExecutorService.shutdownNow();
        }
        mBackgroundHelper.clearBackgroundTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                        // Stays on the screen if rows are showing; otherwise cancelling speech
                        // closes it.
                        if (FINISH_ON_RECOGNIZER_CANCELED && !hasResults()) {
                            getActivity().onBackPressed();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Typing alone searches nothing; a search only starts on submit.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadQuery(query);
        return true;
    }

    public boolean hasResults() {
        return mRowsAdapter.size() > 0;
    }

    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        // Checks the permission for this app's own package through the PackageManager.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private void loadQuery(String query) {

        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            mQuery = query;

            // If the list has not arrived yet, the keyword is stored nowhere and loadVideos only
            // clears the rows; the query is not re-run when the list arrives later.
            if (mLibraries != null) {
                for (Library aLibrary : mLibraries) {
                    aLibrary.getFilterData().setKeyword(query);
                }
            }

            loadVideos();
        }
    }

    private void loadLibraries() {
        if (Utils.supportLibraryV2()) {
            loadHomeLibraries();
        } else {
            loadCustomLibraries();
        }
    }

    private void loadCustomLibraries() {
        // Aborts an earlier list request so only one runs at a time.
        if (mTask != null)
            mTask.abort();

        // On a cache hit no network call is made, but the four fixed entries are still rebuilt in
        // front of the cached list.
        if (CacheManager.getInstance().getLoadedLibraries() != null) {
            // Set existing data
            addFixLibraries(CacheManager.getInstance().getLoadedLibraries());

        } else {

            // load from web api
            mTask = new NetworkTask<Void, Void, LibraryListVo>() {
                @Override
                protected LibraryListVo doNetworkAction() throws IOException {
                    return mCM.getLibraryList(1);
                }
            };

            mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
                @Override
                public void onComplete(LibraryListVo result) {
                    // Caches the raw server list before building the combined list, so a later
                    // screen can skip the request.
                    CacheManager.getInstance().setLoadedLibraries(result);

                    // Gen library list
                    addFixLibraries(result);
                }
            });

            mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception result) {
                    if (result instanceof WebApiException) {
                        final WebApiException cause = (WebApiException) result;

                        // If the cause of exception is permission deny,
                        // we should move
                        // back to welcome page
                        if (cause.getError() == 105 && SearchGlobalFragment.this.isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    }
                }
            });

            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void addFixLibraries(LibraryListVo vo) {
        // getString needs an attached fragment, so a list that arrives after detach is dropped;
        // the cache was already filled by then.
        if (!isAdded()) {
            return;
        }

        List<Library> libraries = new ArrayList<Library>();
        // Four fixed libraries with id "0" come before the server's libraries, and result rows
        // keep this order. For example, 2 server libraries give 6 searches and rows ordered movie,
        // TV show, home video, TV recording, then the two.
        libraries.add(new Library("0",
                "movie", getString(R.string.tab_movie)));

        libraries.add(new Library("0",
                "tvshow", getString(R.string.tab_tvshow)));

        libraries.add(new Library("0",
                "home_video", getString(R.string.tab_home_video)));

        libraries.add(new Library("0",
                "tv_record", getString(R.string.tab_tv_recorder)));

        libraries.addAll(vo.getLibraries());

        setLibraries(libraries);
    }

    private void loadHomeLibraries() {
        if (mTask != null)
            mTask.abort();

        // The home-page path uses the server list as it is, without fixed entries.
        if (mCacheManager.getHomePageLibraries() != null) {
            // Set existing data
            LibraryListVo vo = mCacheManager.getHomePageLibraries();
            setLibraries(vo.getLibraries());

        } else {

            // load from web api
            mTask = new NetworkTask<Void, Void, LibraryListVo>() {
                @Override
                protected LibraryListVo doNetworkAction() throws IOException {
                    return mCM.getHomePageLibraries();
                }
            };

            mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LibraryListVo>() {
                @Override
                public void onComplete(LibraryListVo result) {
                    mCacheManager.setHomePageLibraries(result);

                    // Gen library list
                    setLibraries(result.getLibraries());
                }
            });

            mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception result) {
                    if (result instanceof WebApiException) {
                        final WebApiException cause = (WebApiException) result;

                        // If the cause of exception is permission deny,
                        // we should move
                        // back to welcome page
                        if (cause.getError() == 105 && SearchGlobalFragment.this.isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    }
                }
            });

            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void loadVideos() {

        // Rows are cleared at once, so old results disappear even when the new search finds
        // nothing.
        mRowsAdapter.clear();

        if (mExecutorService != null) {
            // Stops the previous search's pool; that search's AsyncTask still finishes, but
            // onPostExecute discards its results.
            mExecutorService.shutdownNow();
        }

        // Libraries may not be loaded yet
        if (mLibraries == null) {
            return;
        }

        // A pool is created only once libraries are known; an early query returns above with empty
        // rows.
        mExecutorService = createExecutorService();

        final List<Future<VideoItems>> workers = new ArrayList<>();

        for (final Library library : mLibraries) {
            // One task per library, in mLibraries order, so future i belongs to library i. The
            // keyword reaches the call only through the filter data set in loadQuery.
            workers.add(mExecutorService.submit(new Callable<VideoItems>() {
                @Override
                public VideoItems call() throws Exception {
                    return mCM.getVideoList(library, "recently_added", 0,
                            1000);
                }
            }));
        }

        // shutdown refuses new tasks but lets the submitted ones finish, which lets
        // awaitTermination return as soon as all of them are done.
        mExecutorService.shutdown();

        // Local copies pin this search's pool and library list. A later search or setLibraries can
        // replace the fields without changing what this task reads or how indexes line up.
        final ExecutorService executor = mExecutorService;
        final List<Library> libraries = mLibraries;
        new AsyncTask<Void, Void, List<VideoItems>>() {
            @Override
            protected List<VideoItems> doInBackground(Void... params) {
                try {
                    // Waits up to 60 seconds on a background thread. The boolean result is
                    // ignored, and f.get() below still waits for any task that is not done.
                    executor.awaitTermination(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<VideoItems> results = new ArrayList<>();
                for (int i = 0; i < workers.size(); i++) {
                    Future<VideoItems> f = workers.get(i);
                    VideoItems resp = null;
                    // Tasks dropped by shutdownNow never complete, so they are skipped.
                    if (!executor.isTerminated() || f.isDone()) {
                        try {
                            resp = f.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    // A null is added for a failed or skipped task, so results still line up index
                    // for index with libraries.
                    results.add(resp);
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<VideoItems> results) {
                // Results of a search replaced by a newer one are not shown.
                if (executor != mExecutorService) {
                    return;
                }
                // For example, with 3 libraries and results [null, 0 items, 5 items], one row is
                // added, titled with the third library's title.
                for (int i = 0; i < results.size(); i++) {
                    Library lib = libraries.get(i);
                    VideoItems resp = results.get(i);

                    if (resp != null && resp.getItems().size() > 0) {
                        // Each row gets its own card adapter, because each library's cards form a
                        // separate row.
                        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new VideoCardPresenter());
                        adapter.addAll(0, resp.getItems());
                        HeaderItem header = new HeaderItem(lib.getTitle());

                        ListRow listRow = new ListRow(header, adapter);
                        mRowsAdapter.add(listRow);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setLibraries(List<Library> libraries) {
        // The caller's list is copied rather than stored. initFilterData runs on each library
        // before loadQuery can write a keyword into it.
        List<Library> list = new ArrayList<>(libraries);

        for (Library library : list) {
            library.initFilterData();
        }

        mLibraries = list;
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {

            // The cast relies on VideoCardPresenter producing CustomImageCardView views; the main
            // image becomes the transition's shared element.
            ImageView mainImageView = ((CustomImageCardView) itemViewHolder.view).getMainImageView();

            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                openDetailActivity(mainImageView, videoItem);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Only the backdrop changes on selection; there is no paging here, as each library is
            // searched once in loadVideos.
            if (item instanceof VideoItem) {
                mBackgroundURI = ((VideoItem) item).getBackdropUrl();
                mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
            }
        }
    }

    private void openDetailActivity(View aView, VideoItem aItem) {
        Intent intent = null;
        // TV show items open TVShowDetailsActivity and all others VideoDetailsActivity; both get
        // the id, type and poster URL extras below.
        if ("tvshow".equals(aItem.getType())) {
            intent = new Intent(getActivity(), TVShowDetailsActivity.class);
        } else {
            intent = new Intent(getActivity(), VideoDetailsActivity.class);
        }

        intent.putExtra("video_id", aItem.getId());
        intent.putExtra("video_type", aItem.getType());
        intent.putExtra("poster_url", aItem.getPosterUrl());

        // "hero" must match the transition name of the image on the details screen for the
        // shared-element animation to connect.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(), aView, "hero").toBundle();

        startActivity(intent, bundle);
    }

}
