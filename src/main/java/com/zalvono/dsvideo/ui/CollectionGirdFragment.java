/*
 * Shows a four-column grid that lists collections and, after one is clicked, the videos inside it,
 * hosted as a main fragment of a Leanback browse screen. One ArrayObjectAdapter with a class
 * presenter selector holds both kinds of card. refresh picks a CollectionLoader or a
 * CollectionVideoListLoader depending on whether mSelectedCollection is set, and every loader
 * result goes through onContentLoaded, which appends items and switches between the main and empty
 * views. Selecting an item in the last grid row asks the loader for another page, and selecting a
 * video swaps the background to its backdrop. onCollectionPop lets the host step back from a
 * collection's videos to the list, while focus listeners link the toolbar's refresh orb and the
 * grid.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.leanback.app.CustomVerticalGridFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.loader.CollectionLoader;
import com.zalvono.dsvideo.loader.CollectionVideoListLoader;
import com.zalvono.dsvideo.loader.ItemListLoader;
import com.zalvono.dsvideo.loader.OnItemListLoadListener;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.CollectionCardPresenter;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;

/**
 * Serves as a BrowseSupportFragment main fragment through the adapter it returns, but draws its
 * own title in the toolbar instead of the host's title view.
 */
public class CollectionGirdFragment extends CustomVerticalGridFragment
    implements BrowseSupportFragment.MainFragmentAdapterProvider {

  /**
   * Grid column count; isLastRow divides adapter indices by the same value, so the two must stay
   * in step.
   */
  private static final int NUM_COLUMNS = 4;
  private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter =
      new BrowseSupportFragment.MainFragmentAdapter<>(this);
  private long mStartLoadTime;
  private WebApiConnectionManager mCM;
  private CacheManager mCacheManager;
  private ArrayObjectAdapter mVideoAdapter;
  /**
   * The active loader, replaced on every refresh; load-more and onDestroy use it to page or abort.
   */
  private ItemListLoader mloader = null;
  /**
   * Null while the collection list is shown and set when a collection card is clicked; refresh
   * uses it to decide which loader to build.
   */
  private Collection mSelectedCollection;
  /**
   * Grid position of the clicked collection, restored by onCollectionPop on the way back to the
   * list.
   */
  private int mSelectedCollectionPosition;
  private BackgroundHelper mBackgroundHelper;
  @BindView(R.id.tool_bar) CustomFocusLinearLayout mToolBar;
  @BindView(R.id.orb_refresh) SearchOrbView mOrbRefresh;
  @BindView(R.id.tv_title) TextView mTitleText;
  @BindView(R.id.grid_frame) BrowseFrameLayout mBrowseFrame;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCM = WebApiConnectionManager.getInstance();
    mCacheManager = CacheManager.getInstance();
    ClassPresenterSelector presenterSelector = new ClassPresenterSelector()
        .addClassPresenter(VideoItem.class,
            new VideoCardPresenter())
        .addClassPresenter(Collection.class,
            new CollectionCardPresenter());
    mVideoAdapter = new ArrayObjectAdapter(presenterSelector);
    mBackgroundHelper = new BackgroundHelper(this);
    setAdapter(mVideoAdapter);
    // The title is shown in this fragment's own toolbar, so the browse host's title view is
    // hidden.
    getMainFragmentAdapter().getFragmentHost().showTitleView(false);
    setupFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

    ViewGroup fragment = (ViewGroup) inflator.inflate(
        R.layout.custom_vertical_grid_fragment, container, false);

    ButterKnife.bind(this, fragment);

    mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
      @Override
      public View onFocusSearch(View focused, int direction) {
        // If we're going up from a card, go to the refresh orb; otherwise
        // let the normal focus finder do its work.
        if (direction == View.FOCUS_UP && focused instanceof CustomImageCardView) {
          return mOrbRefresh;
        } else {
          return mBrowseFrame.getParent().focusSearch(focused, direction);
        }
      }
    });

    setupToolBar();

    return fragment;
  }

  private void setupToolBar() {
    mToolBar.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
      @Override
      public View onFocusSearch(View focused, int direction) {
        // Moving down from anywhere in the toolbar hands focus to the grid frame, which is the
        // reverse of the path from a card up to the orb.
        if (direction == View.FOCUS_DOWN) {
          return mBrowseFrame;
        } else {
          return mToolBar.getParent().focusSearch(focused, direction);
        }
      }
    });
    mOrbRefresh.setOrbColors(
        new SearchOrbView.Colors(0xFF000000));
    // The orb forces a reload; for the collection list this also clears the cached list first.
    mOrbRefresh.setOnOrbClickedListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        refresh(true);
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    refresh(false);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Stops the background task and any load still in flight when the fragment is destroyed.
    mBackgroundHelper.clearBackgroundTask();
    super.onDestroy();
    if (mloader != null && mloader.isLoading()) {
      mloader.abort();
    }
  }

  /**
   * Aborts the current load and then builds a fresh loader for the level being shown: the
   * collection list when nothing is selected (clearing its cache only if forceReload is true),
   * otherwise the selected collection's videos, where forceReload has no effect.
   */
  private void refresh(boolean forceReload) {
    if (mloader != null && mloader.isLoading()) {
      mloader.abort();
    }
    if (mSelectedCollection == null) {
      // load collections
      if (forceReload) {
        mCacheManager.clearCollectionListCache();
      }
      setTitle(getString(R.string.playlist_title));
      mloader = new CollectionLoader(null);
      loadCollections();
    } else {
      // load collection children
      setTitle(mSelectedCollection.getDisplayTitle());
      mloader = new CollectionVideoListLoader(null, mSelectedCollection);
      loadCollectionVideos();
    }
  }

  private void loadCollections() {
    // Old cards are dropped before the new list arrives, because onContentLoaded appends rather
    // than replaces.
    mVideoAdapter.clear();
    if (mloader != null && mloader.isLoading()) {
      mloader.abort();
    }
    mStartLoadTime = System.currentTimeMillis();
    mloader.refresh(false, new OnItemListLoadListener() {
      @Override
      public void onVideoListLoaded(GeneralItems items) {
        onContentLoaded(items.getItems());
      }

      @Override
      public void onGetError(int errorCode) {
        // Error 105 while the fragment is still attached opens the welcome page; any other error,
        // or a detached fragment, shows the empty view.
        if (errorCode == 105
            && isAdded()) {
          Utils.showWelcomePage(getActivity());
        } else {
          showEmptyView();
        }
      }
    });
  }

  private void loadCollectionVideos() {
    mVideoAdapter.clear();
    if (mloader != null && mloader.isLoading()) {
      mloader.abort();
    }
    // Unlike the collection list, a video load always passes true to the loader's refresh.
    mloader.refresh(true, new OnItemListLoadListener() {
      @Override
      public void onVideoListLoaded(GeneralItems items) {
        onContentLoaded(items.getItems());
      }

      @Override
      public void onGetError(int errorCode) {
        if (errorCode == 105
            && isAdded()) {
          Utils.showWelcomePage(getActivity());
        } else {
          showEmptyView();
        }
      }
    });
  }

  /**
   * Shared by first loads and load-more pages: items go after whatever is already shown. The
   * empty/main choice looks at the adapter total, not this batch's size.
   */
  private void onContentLoaded(java.util.Collection collection) {
    System.currentTimeMillis();
    mVideoAdapter.addAll(mVideoAdapter.size(), collection);
    if (mVideoAdapter.size() > 0) {
      showMainView();
    } else {
      showEmptyView();
    }
  }

  /**
   * Gives the grid NUM_COLUMNS columns and wires up the click and selection listeners; it is
   * called from onCreate.
   */
  private void setupFragment() {
    VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
    gridPresenter.setNumberOfColumns(NUM_COLUMNS);
    setGridPresenter(gridPresenter);
    setSearchAffordanceColor(R.color.black);
    setOnItemViewClickedListener(new ItemViewClickedListener());
    setOnItemViewSelectedListener(new ItemViewSelectedListener());
  }

  /**
   * Back handling for the host: returns false when the collection list is already shown, so the
   * caller handles back itself. Otherwise it clears the selection, reloads the list, restores the
   * position saved at click time and returns true.
   */
  public boolean onCollectionPop() {
    if (mSelectedCollection == null) {
      return false;
    } else {
      mSelectedCollection = null;
      refresh(false);
      getVerticalGridView().setSelectedPosition(mSelectedCollectionPosition);
      getVerticalGridView().requestFocus();
      return true;
    }
  }

  @Override
  public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
    return mainFragmentAdapter;
  }

  private final class ItemViewClickedListener implements
      OnItemViewClickedListener {
    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder,
        Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
      // The cast expects every card view to be a CustomImageCardView; its main image becomes the
      // shared element for the detail transition.
      ImageView imageView = ((CustomImageCardView)itemViewHolder.view).getMainImageView();
      if (item instanceof VideoItem) {
        VideoItem video = (VideoItem)item;
        openDetailActivity(imageView, video);

      } else if (item instanceof Collection) {
        // Records where the collection sat before its videos replace the grid, then starts the
        // selection at the first video.
        mSelectedCollection = (Collection) item;
        mSelectedCollectionPosition = getVerticalGridView().getSelectedPosition();
        refresh(false);
        getVerticalGridView().setSelectedPosition(0);
        getVerticalGridView().requestFocus();
      }
    }
  }

  private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder,
        Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
      if (item instanceof VideoItem) {
        VideoItem video = (VideoItem) item;
        // Selecting a video loads its backdrop; any other item, such as a collection, restores the
        // default background.
        mBackgroundHelper.loadBackgroundDrawable(video.getBackdropUrl(), false);
      } else {
        mBackgroundHelper.setBackgroundToDefault();
      }
      // Paging is checked on every selection, and LoadMoreIfNecessary ignores repeated requests
      // while a page is loading.
      if (isLastRow(mVideoAdapter.indexOf(item))) {
        LoadMoreIfNecessary();
      }
    }
  }

  /**
   * Starts the details screen with the video's id, type and poster URL plus the current
   * collection's id, animating the card image into the view named hero.
   */
  private void openDetailActivity(View imageView, VideoItem video) {
    Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
    intent.putExtra("video_id", video.getId());
    intent.putExtra("video_type", video.getType());
    intent.putExtra("poster_url", video.getPosterUrl());
    intent.putExtra("collection_id", mSelectedCollection.getId());
    Bundle bundle =
        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView,
            "hero").toBundle();
    startActivity(intent, bundle);
  }

  /**
   * Uses integer division to return true for the last full row and anything after it. With 10
   * items rowSize is 2, so indices 4 to 9 (rows 1 and 2) count as last and 0 to 3 do not. With
   * fewer than 4 items rowSize - 1 is -1, so every index counts.
   */
  protected boolean isLastRow(int curRow) {
    int rowSize = mVideoAdapter.size() / NUM_COLUMNS;
    int curRowStart = curRow / NUM_COLUMNS;
    return curRowStart >= rowSize - 1;
  }

  private void LoadMoreIfNecessary() {
    // Asks for the next page only when the loader reports more items and no load is running. Here
    // any error other than 105 is ignored, so the items already shown stay in place.
    if (mloader != null && mloader.needLoadMore() && !mloader.isLoading()) {
      Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
      mloader.loadMore(new OnItemListLoadListener() {
        @Override
        public void onVideoListLoaded(GeneralItems items) {
          onContentLoaded(items.getItems());
        }

        @Override
        public void onGetError(int errorCode) {
          if (errorCode == 105
              && isAdded()) {
            Utils.showWelcomePage(getActivity());
          }
        }
      });
    }
  }

  /**
   * Writes into the toolbar's bound text view, so it only works once onCreateView has run; refresh
   * is first called from onActivityCreated.
   */
  @Override
  public void setTitle(CharSequence title) {
    mTitleText.setText(title);
  }

  @Override
  public void showTitle(boolean show) {
    mToolBar.setVisibility(show ? View.VISIBLE : View.GONE);
    mTitleText.setVisibility(show ? View.VISIBLE : View.GONE);
  }

}
