/*
 * Runs a keyword search within one library for a Leanback search screen and shows the hits as a
 * single row of cards. onCreate builds a Library from the launching intent's "library_id" and
 * "video_type" extras. Every text change or submit goes through loadQuery, which writes the
 * keyword into that library's filter data, replaces the VideoSearchLoader and calls loadData to
 * clear both adapters and fetch the first page. Selecting the last card asks the same loader for
 * another page, which is appended to the card adapter mvideoAdapter that the row already shows.
 * Clicking a card opens a details activity with a shared-element transition.
 */
package com.zalvono.dsvideo.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.Toast;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.loader.ItemListLoader;
import com.zalvono.dsvideo.loader.OnItemListLoadListener;
import com.zalvono.dsvideo.loader.VideoSearchLoader;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;

import java.util.Collection;

public class SearchFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchResultProvider {

    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;
    private static final String TAG = "SearchFragment";
    private static final boolean DEBUG = false;
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's result.
     */
    private static final int REQUEST_SPEECH = 0x00000010;

    private final Handler mHandler = new Handler();
    /**
     * Handed to the search UI by getResultsAdapter; loadData empties it before each search and
     * onContentLoaded adds one row per completed first-page load.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private String mQuery;
    private WebApiConnectionManager mCM;
    /**
     * Current loader; it is replaced on every accepted query and aborted first if it is still
     * loading.
     */
    private ItemListLoader mloader = null;
    private Library mLibrary;
    private BackgroundHelper mBackgroundHelper;
    private String mBackgroundURI;

    /**
     * One card adapter reused across searches: the row wraps it, load-more appends to it, and the
     * selection listener uses its size to spot the last card.
     */
    ArrayObjectAdapter mvideoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackgroundHelper = new BackgroundHelper(this);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mCM = WebApiConnectionManager.getInstance();

        // getStringExtra returns null for an absent extra, so the Library can be built with null
        // id or type.
        String libId = getActivity().getIntent().getStringExtra("library_id");
        String libType = getActivity().getIntent().getStringExtra("video_type");
        mLibrary = new Library(libId, libType, "Search");
        mvideoAdapter = new ArrayObjectAdapter(new VideoCardPresenter());

        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());

        // With this callback set, the search UI calls recognizeSpeech instead of its built-in
        // recognizer, and the spoken text comes back through onActivityResult.
        setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                try {
                    startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the recognizer intent, the failure is only logged and
                    // the screen stays as it is.
                    Log.e(TAG, "Cannot find activity for speech recognizer", e);
                }
            }
        });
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
            // Restores the backdrop of the last selected card, because onStop released the
            // background.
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
        // Stops a search that is still running so it does not keep loading after the fragment is
        // gone.
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }
        mBackgroundHelper.clearBackgroundTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Puts the recognized text into the search box and submits it, which
                        // reaches onQueryTextSubmit and then loadQuery.
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                        hasResults();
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
        // Every keystroke starts a new search; loadQuery aborts the previous loader before
        // creating the next one.
        loadQuery(newQuery);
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

    private void loadQuery(String query) {
        // Empty input and the literal "nil" are ignored, so clearing the box leaves the last
        // results on screen.
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            mQuery = query;
            // The loader is given this Library, so the keyword has to be written into its filter
            // data before the load starts.
            mLibrary.getFilterData().setKeyword(mQuery);

            if (mloader != null && mloader.isLoading()) {
                mloader.abort();
            }
            mloader = new VideoSearchLoader(mLibrary, Common.VideoCategory.ALL);
            loadData();
        }
    }

    private void loadData() {
        // Both adapters are cleared so the new query's cards are not appended to the previous
        // query's row.
        mRowsAdapter.clear();
        mvideoAdapter.clear();

        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }

        // Fetches the first page; hits arrive in onVideoListLoaded and failures as a numeric code
        // in onGetError.
        mloader.refresh(true, new OnItemListLoadListener() {

            @Override
            public void onVideoListLoaded(GeneralItems items) {
                onContentLoaded(items.getItems());
            }

            @Override
            public void onGetError(int error) {
                // if the webapi return 105, move back to welcome page.
                if (error == 105 && SearchFragment.this.isAdded()) {
                    Utils.showWelcomePage(getActivity());
                }
            }
        });
    }

    /**
     * Inserts the page into the emptied card adapter and wraps it in one titled row; for example,
     * 20 hits give a single row holding 20 cards.
     */
    private void onContentLoaded(Collection<?> items) {
        // Refresh view
        mvideoAdapter.addAll(0, items);
        HeaderItem header = new HeaderItem(getString(R.string.search_results));
        ListRow listRow = new ListRow(header, mvideoAdapter);
        mRowsAdapter.add(listRow);
    }

    /**
     * Appends after the existing cards; no row is added because the row already references this
     * adapter.
     */
    private void onLoadMoreContentLoaded(Collection<?> items) {
        mvideoAdapter.addAll(mvideoAdapter.size(), items);
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {

            // The cast relies on each card view being a CustomImageCardView; its image is the
            // shared element of the transition.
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

            if (item instanceof VideoItem) {
                mBackgroundURI = ((VideoItem) item).getBackdropUrl();
                mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
            }

            int index = mvideoAdapter.indexOf(item);
            // With 30 cards, selecting index 29 triggers the load-more check.
            if (index == mvideoAdapter.size() - 1) {
                // Load more if needed
                LoadMoreIfNecessary();
            }
        }
    }

    private void openDetailActivity(View aView, VideoItem aItem) {
        Intent intent = null;
        // TV show items open TVShowDetailsActivity and also carry the search Library as the
        // "library" extra; all other types open VideoDetailsActivity.
        if ("tvshow".equals(aItem.getType())) {
            intent = new Intent(getActivity(), TVShowDetailsActivity.class);
            intent.putExtra("library", mLibrary);
        } else {
            intent = new Intent(getActivity(), VideoDetailsActivity.class);
        }

        intent.putExtra("video_id", aItem.getId());
        intent.putExtra("video_type", aItem.getType());
        intent.putExtra("poster_url", aItem.getPosterUrl());

        // "hero" is the transition name that the details screen's image has to match for the
        // shared-element animation to connect.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(), aView, "hero").toBundle();

        startActivity(intent, bundle);
    }

    private void LoadMoreIfNecessary() {

        // Runs only when the loader reports more pages and is idle, so selecting the last card
        // again while a page is loading does not start a second request.
        if (mloader != null
                && mloader.needLoadMore()
                && !mloader.isLoading()) {

            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mloader.loadMore(new OnItemListLoadListener() {

                @Override
                public void onVideoListLoaded(GeneralItems items) {
                    onLoadMoreContentLoaded(items.getItems());
                }

                @Override
                public void onGetError(int error) {
                    if (error == 105 && SearchFragment.this.isAdded()) {
                        Utils.showWelcomePage(getActivity());
                    }
                }
            });
        }
    }
}
