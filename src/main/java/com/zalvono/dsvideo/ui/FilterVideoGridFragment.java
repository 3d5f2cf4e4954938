/*
 * Shows the videos of one library in a five-column leanback grid and loads more pages as the user
 * scrolls down. onCreate takes the library from the FilterShareData singleton and builds the
 * adapter and grid presenter. onCreateView binds the header views and sets the title, and
 * onActivityCreated creates a VideoFilterLoader for all categories and runs the first load.
 * Selecting a card changes the backdrop and, in the last rows, asks the loader for the next page;
 * clicking a card opens a details screen. The first page and every later page are appended to the
 * same ArrayObjectAdapter.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.data.FilterShareData;
import com.zalvono.dsvideo.leanback.app.CustomVerticalGridFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.loader.ItemListLoader;
import com.zalvono.dsvideo.loader.OnItemListLoadListener;
import com.zalvono.dsvideo.loader.VideoFilterLoader;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;

import java.util.Collection;

public class FilterVideoGridFragment extends CustomVerticalGridFragment {
    /**
     * Both the grid presenter and the row math in isLastRow read this constant, so they agree on
     * the row width.
     */
    private static final int NUM_COLUMNS = 5;

    /**
     * Backdrop of the last selected card, kept so onResume can show it again; null until a card
     * has been selected.
     */
    private String mBackgroundURI;
    private BackgroundHelper mBackgroundHelper;
    private Library mLibrary;
    private WebApiConnectionManager mCM;
    private ArrayObjectAdapter mVideoAdapter;
    /**
     * Created in onActivityCreated; loadData and LoadMoreIfNecessary both go through it, and
     * onDestroy aborts it if a load is still running.
     */
    private ItemListLoader mloader = null;
    private long mStartLoadTime;

    // header views
    TextView mTitleText;
    CustomFocusLinearLayout mToolBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library comes from shared state, not from fragment arguments, so it must be set
        // there before this fragment is created; onCreateView reads its title.
        mLibrary = FilterShareData.getInstance().getLibrary();
        mCM = WebApiConnectionManager.getInstance();

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // Only VideoItem has a presenter, so the adapter is expected to hold nothing else.
        presenterSelector.addClassPresenter(VideoItem.class, new VideoCardPresenter());
        mVideoAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mVideoAdapter);

        mBackgroundHelper = new BackgroundHelper(this);
        mBackgroundHelper.setBackgroundToDefault();

        setupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.custom_vertical_grid_fragment, container, false);
        // Binding fills mTitleText and mToolBar, so it must come before the lines below that use
        // both.
        ButterKnife.bind(this, view);

        // the toolbar is not used on this screen
        mToolBar.setVisibility(View.GONE);

        setTitle(mLibrary.getTitle());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader needs mLibrary, so it is built here, after onCreate has read it.
        mloader = new VideoFilterLoader(mLibrary, Common.VideoCategory.ALL);
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the last selected backdrop again on return, for example after a details screen
        // closes.
        if (mBackgroundURI != null) {
            mBackgroundHelper.loadBackgroundDrawable(mBackgroundURI, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a load that is still running so its callback does not arrive after the fragment is
        // gone.
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }
    }

    ///////////////////////////////Loader////////////////////////////////////////////////

    private void loadData() {
        showLoadingView();

        // A full load starts from an empty grid; later pages only append, through onContentLoaded.
        mVideoAdapter.clear();

        // Aborting first keeps an earlier request from adding its items on top of the new load.
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }

        mStartLoadTime = System.currentTimeMillis();
        mloader.refresh(true, new OnItemListLoadListener() {
            @Override
            public void onVideoListLoaded(GeneralItems data) {
                onContentLoaded(data.getItems());
            }

            @Override
            public void onGetError(int errorCode) {
                // 105: session is no longer valid, go back to the welcome page
                if (errorCode == 105 && isAdded()) {
                    Utils.showWelcomePage(getActivity());
                } else if (isAdded()) {
                    showEmptyView();
                }

            }
        });
    }

    /**
     * Used for both the first page and later pages. The view choice depends on the adapter's
     * total, not on this batch's size.
     */
    private void onContentLoaded(Collection videoItems) {
        // Inserting at the current size appends, so a page of 20 items after 40 fills positions 40
        // to 59.
        mVideoAdapter.addAll(mVideoAdapter.size(), videoItems);

        if (mVideoAdapter.size() > 0) {
            showMainView();
        } else {
            showEmptyView();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////

    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    private void openDetailActivity(View sharedElement, String id, String type, String posterURL) {
        Intent intent;
        // Only the type string "tvshow" opens the TV show screen, which also gets the library; any
        // other type, null included, opens the video details screen.
        if("tvshow".equals(type)) {
            intent = new Intent(getActivity(), TVShowDetailsActivity.class);
            intent.putExtra("library", mLibrary);
        } else {
            intent = new Intent(getActivity(), VideoDetailsActivity.class);
        }
        intent.putExtra("video_id", id);
        intent.putExtra("video_type", type);
        intent.putExtra("poster_url", posterURL);

        // The clicked poster is passed as the shared element under the name "hero", so the screen
        // change can animate from it.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(),
                sharedElement,
                "hero")
                .toBundle();
        startActivity(intent, bundle);
    }

    ////////////////////////////public apis////////////////////////////////////////////

    @Override
    public void setTitle(CharSequence title) {
        // Writes into this layout's own header text view, which ButterKnife must have bound
        // already.
        mTitleText.setText(title);
    }

    ///////////////////////////////true infinite implementation////////////////////////

    protected boolean isLastRow(int position) {
        // Integer division counts only whole rows. With 23 items lastRow is 4, so positions 15 to
        // 22 (row 3 and the partial row 4) count as last. With fewer than 10 items lastRow - 1 is
        // at most 0, so every position counts as last.
        final int lastRow = (mVideoAdapter.size() / NUM_COLUMNS);
        final int currentRow = position / NUM_COLUMNS;
        return (currentRow >= lastRow - 1);
    }

    private void LoadMoreIfNecessary() {
        // needLoadMore tells whether the loader has more pages, and the isLoading check keeps
        // repeated selections in the last rows from sending duplicate requests.
        if (mloader != null && mloader.needLoadMore() && !mloader.isLoading()) {

            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();


            mloader.loadMore(new OnItemListLoadListener() {
                @Override
                public void onVideoListLoaded(GeneralItems data) {
                    onContentLoaded(data.getItems());
                }

                @Override
                public void onGetError(int errorCode) {
                    // Only the session error is handled here; any other error leaves the grid as
                    // it is.
                    if (errorCode == 105 && isAdded()) {
                        Utils.showWelcomePage(getActivity());
                    }
                }
            });
        }
    }

    ///////////////////////////////listener////////////////////////////////////////////

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The cast comes before the type check, so every card view in this grid must be a
            // CustomImageCardView.
            ImageView imageView = ((CustomImageCardView) itemViewHolder.view).getMainImageView();
            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                openDetailActivity(imageView, videoItem.getId(), videoItem.getType(), videoItem.getPosterUrl());
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                // Stored so onResume can show this backdrop again.
                mBackgroundURI = videoItem.getBackdropUrl();
                mBackgroundHelper.loadBackgroundDrawable(videoItem.getBackdropUrl(), false);
            }

            // indexOf gives the selected card's position in the adapter, so the last-row check
            // runs on every selection.
            if (isLastRow(mVideoAdapter.indexOf(item)))
                LoadMoreIfNecessary();
        }
    }
}
