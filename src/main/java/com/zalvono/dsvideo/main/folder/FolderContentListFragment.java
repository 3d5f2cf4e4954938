/*
 * Shows one library folder's entries in a grid and lets the user page through more entries, open a
 * sub folder or open a video's detail screen. refresh clears the list, asks FolderContentLoader
 * for the first page and hands it to setFolderList. setFolderList keeps the raw list and derives a
 * second list with FolderHeader rows inserted, and the adapter reads that second list through
 * getFolderList. When scrolling stops on the last row, loadMore is called and its page is appended
 * to the raw list, which is then re-sectioned. Clicking a folder reports the clicked position and
 * pixel offset to the OnFolderChangeListener, and a record of that kind passed to newInstance is
 * applied by scrollToRecordedPosition after the next first-page load.
 */
package com.zalvono.dsvideo.main.folder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.loader.OnLoadFolderContentListener;
import com.zalvono.dsvideo.main.ContentListFragment;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo.Library;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;

import java.util.ArrayList;
import java.util.List;

/** Fragment that contains folder content list. */
public class FolderContentListFragment extends ContentListFragment
        implements FolderAdapter.FolderContentProvider {

  /** Listener for callback. */
  public interface OnFolderChangeListener {
    /** Callback of entering another folder. */
    void onFolderChange(FolderContent folder, PositionRecordItem record);
  }

  /**
   * Argument key used both when writing the record in newInstance and when reading it in onCreate,
   * so the two sides stay in step.
   */
  private static final String KEY_RECORD_ITEM = "record_item";

  private FolderAdapter mAdapter;

  /**
   * Built in onCreate from the library and folder id in the arguments; refresh returns early while
   * it is null.
   */
  private FolderContentLoader mFCListDownloader;
  /**
   * An empty id keeps the adapter's default state restoration in setAdapter; any other id turns
   * restoration off.
   */
  private String mFolderId;

  /**
   * The entries as loaded, held by reference rather than copied; addFolderList appends each later
   * page to this same list object.
   */
  private List<FolderContent> mOriginFolderContentList;
  /**
   * The rows the adapter displays: raw entries interleaved with header rows, so its positions are
   * shifted from mOriginFolderContentList, and click positions index into this list.
   */
  private List<IFolderItem> mSectionedFolderContentList;
  /**
   * Where to scroll after the next successful refresh; position -1 means nothing to restore, and
   * after use it is replaced by a default-constructed record.
   */
  private PositionRecordItem mRecordItem;

  private OnFolderChangeListener mListener;

  /** Generate a folder fragment with library and folder id. */
  public static FolderContentListFragment newInstance(Library library, String folderId,
      PositionRecordItem recordItem, OnFolderChangeListener listener) {
    FolderContentListFragment fragment = new FolderContentListFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("library", library);
    bundle.putString("folder_id", folderId);
    bundle.putSerializable(KEY_RECORD_ITEM, recordItem);
    // The listener is a plain field, not a Bundle argument, so an instance the system recreates
    // from its arguments has a null listener and folder clicks then do nothing.
    fragment.mListener = listener;
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getBundle();
    Library library = (Library) bundle.getSerializable("library");
    mFolderId = bundle.getString("folder_id");
    setLibrary(library);
    // Loader and folder id are set once per instance; there is no setter, so showing another
    // folder takes a new fragment from newInstance.
    mFCListDownloader = new FolderContentLoader(library, mFolderId);
    mListViewState = bundle.getParcelable("listview_state");
    mRecordItem = (PositionRecordItem) bundle.getSerializable(KEY_RECORD_ITEM);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Context context = this.getContext();
    if (context == null) {
      return;
    }

    // The span count is updated only in grid mode, so it is recomputed for the new configuration.
    if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
      // setAdapter installs a FolderGridLayoutManager, so the cast holds in grid mode; if none is
      // attached yet, one is created so the header span lookup still applies.
      GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
      if (layoutManager != null) {
        layoutManager.setSpanCount(getGridSpan(context));
      } else {
        mRecyclerView.setLayoutManager(
            new FolderGridLayoutManager(context, mAdapter, getGridSpan(context)));
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    inflater.inflate(R.menu.folder_content, menu);
  }

  @Override
  public void setAdapter() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    // The fragment passes itself as the FolderContentProvider the adapter is built with.
    mAdapter = new FolderAdapter(context, this);
    // Do not restore the adapter's saved state inside a sub folder.
    if (!mFolderId.isEmpty()) {
      mAdapter.setStateRestorationPolicy(
          RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
    }
    mRecyclerView.setAdapter(mAdapter);

    if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
      final int spacingInPixels = (int) getResources().getDimension(R.dimen.thumbnail_grid_spacing);
      mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    // A FolderGridLayoutManager is installed in every navigation mode; with a span of 3, a header
    // row takes all 3 cells and each entry takes 1.
    mRecyclerView.setLayoutManager(
        new FolderGridLayoutManager(context, mAdapter, getGridSpan(context)));
    mAdapter.setFastScroller(mFastScroller);

    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Checked only when a drag or fling comes to rest, and only if the last row is visible:
        // with 41 rows, a visible position 40 triggers the load.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
          if (layoutManager == null) {
            return;
          }
          int lastItemPosition = layoutManager.findLastVisibleItemPosition();
          if (lastItemPosition == mAdapter.getItemCount() - 1) {
            LoadMoreIfNecessary();
          }
        }
      }
    });

    mRecyclerView.setHasFixedSize(true);
  }

  /**
   * A null argument clears both lists, which refresh uses before loading and after an error;
   * otherwise the given list becomes the raw list and is re-sectioned. Nothing changes while the
   * fragment is detached, so late loader callbacks are dropped.
   */
  public void setFolderList(List<FolderContent> folders) {
    if (getContext() == null) {
      return;
    }

    setRecyclerViewPadding();

    if (folders == null) {
      mOriginFolderContentList = new ArrayList<>();
      mSectionedFolderContentList = new ArrayList<>();
    } else {
      mOriginFolderContentList = folders;
      mSectionedFolderContentList = getSectionedFolderContentList(folders);
    }

    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }

    // Receives the argument as passed, so it may be null here even though both lists were just
    // replaced.
    setupEmptyView(folders);
    if (mSwipeRefresh != null) {
      mSwipeRefresh.setRefreshing(false);
    }
  }

  /**
   * Traced: [F1, F2, v1] becomes [header(true), F1, F2, header(false), v1], and [v1, v2] becomes
   * [header(false), v1, v2]; an empty input yields an empty list with no header. Only a
   * folder-to-file transition adds a header, so a folder that follows a file gets none of its own.
   */
  ArrayList<IFolderItem> getSectionedFolderContentList(List<FolderContent> folders) {
    ArrayList<IFolderItem> viewItems = new ArrayList<>();
    FolderContent previousFolderItem = null;

    for (FolderContent folderItem : folders) {
      if (viewItems.isEmpty()) {
        // Add a header before the first item.
        if (folderItem.isFolder()) {
          viewItems.add(new FolderHeader(true));
        } else {
          viewItems.add(new FolderHeader(false));
        }
      } else {
        // Add a file header where the folders end.
        if (previousFolderItem != null && previousFolderItem.isFolder()
            && !folderItem.isFolder()) {
          viewItems.add(new FolderHeader(false));
        }
      }

      viewItems.add(folderItem);
      previousFolderItem = folderItem;
    }

    return viewItems;
  }

  /**
   * Appends into the list already held as the raw list, then rebuilds the whole sectioned list and
   * notifies the adapter once, so each page re-sections every entry loaded so far.
   */
  public void addFolderList(List<FolderContent> appendFolderContentList) {
    mOriginFolderContentList.addAll(appendFolderContentList);
    setFolderList(mOriginFolderContentList);
  }

  @Override
  public void refresh(boolean forceUpdate) {
    if (mFCListDownloader == null) {
      return;
    }
    // Clearing first leaves the list empty until the callback arrives.
    setFolderList(null);
    mFCListDownloader.refresh(forceUpdate, new OnLoadFolderContentListener() {
      @Override
      public void onLoadFolderContent(FolderContentVo folderContentVo) {
        List<FolderContent> folders = folderContentVo.getData().getFolderContents();
        setFolderList(folders);

        // Restoring happens only after a first page is shown, since the recorded position must
        // exist in the adapter; load-more pages never trigger it.
        scrollToRecordedPosition();
      }

      @Override
      public void onGetError(int errorCode) {
        FolderContentListFragment.this.showError(ErrorCode.getErrStrWithCode(errorCode), (dialog, which) -> {
          // Error code 105 also opens the login page when the dialog's click callback runs; other
          // codes only show the message.
          if (errorCode == 105) {
            Utils.showLoginPage(getContext());
          }
        });
        setFolderList(null);
      }
    });
  }

  /** Scroll to the position that recorded before recreation. */
  private void scrollToRecordedPosition() {
    GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();

    // Returns without scrolling when the record holds position -1, when no layout manager is
    // attached or when the fragment is detached.
    if (mRecordItem.getItemPosition() == -1 || layoutManager == null || getContext() == null) {
      return;
    }

    boolean isThumbnailGridMode = Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID;
    int configOri = this.getResources().getConfiguration().orientation;
    int offset = 0;
    // The saved pixel offset is reused only if both view mode and orientation match those at
    // recording time, because it was measured against that layout; a record of -120 taken in
    // portrait grid and restored in landscape scrolls with offset 0 instead.
    if (mRecordItem.isGridView() == isThumbnailGridMode
        && mRecordItem.getOrientation() == configOri) {
      offset = mRecordItem.getOffset();
    }
    layoutManager.scrollToPositionWithOffset(mRecordItem.getItemPosition(), offset);

    // Clear record item.
    mRecordItem = new PositionRecordItem();
  }

  /** Load more items when scrolling panel reach the bottom. */
  protected void LoadMoreIfNecessary() {
    // isLoading stops a second idle stop at the bottom from starting another request while one is
    // running; needLoadMore decides when paging ends.
    if (mFCListDownloader.needLoadMore() && !mFCListDownloader.isLoading()) {
      Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
      mFCListDownloader.loadMore(new OnLoadFolderContentListener() {
        @Override
        public void onLoadFolderContent(FolderContentVo folderContentVo) {
          List<FolderContent> folders = folderContentVo.getData().getFolderContents();
          addFolderList(folders);
        }

        @Override
        public void onGetError(int errorCode) {
          // Unlike refresh, a load-more error keeps the entries already shown.
          FolderContentListFragment.this.showError(ErrorCode.getErrStrWithCode(errorCode), (dialog, which) -> {
            if (errorCode == 105) {
              Utils.showLoginPage(getContext());
            }
          });
        }
      });
    }
  }

  @Override
  public List<IFolderItem> getFolderList() {
    // Returns an empty list before the first setFolderList so the adapter never gets null.
    return mSectionedFolderContentList == null ? new ArrayList<>() : mSectionedFolderContentList;
  }

  @Override
  public void onItemClicked(int position) {
    // Positions include header rows; a header click passes this check but is dropped by the
    // instanceof test below.
    if (position >= mSectionedFolderContentList.size()) {
      return;
    }

    IFolderItem item = mSectionedFolderContentList.get(position);
    if (item instanceof FolderContent) {
      onFolderItemClick((FolderContent) item, position);
    }
  }

  /** On click folder item to enter the folder, or video item to show video detail page. */
  private void onFolderItemClick(FolderContent folderContent, int position) {
    // Notify the listener to browse the folder, or open the video.
    if (folderContent.isFolder()) {
      if (mListener != null) {
        // The offset is the clicked row's top edge in pixels within the RecyclerView, or 0 if the
        // row has no view; with orientation and the grid flag it forms the record
        // scrollToRecordedPosition later matches.
        int offset = 0;
        GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
          View view = layoutManager.findViewByPosition(position);
          if (view != null) {
            offset = view.getTop();
          }
        }

        boolean isGridMode = Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID;
        mListener.onFolderChange(folderContent,
            new PositionRecordItem(
                position, offset, getResources().getConfiguration().orientation, isGridMode));
      }
    } else {
      String fileId = folderContent.getId();
      VideoV2Vo vo = folderContent.getAdditional().getMetadata();
      // TV-show libraries open the entry as an episode and use the episode backdrop flag; other
      // library types pass their own type and the generic flag.
      String type = getLibrary().getVideoType().toString();
      boolean hasBackDrop = vo.hasBackDrop();
      if (getLibrary().getVideoType() == Common.VideoType.TVSHOW) {
        type = Common.VideoType.TVSHOW_EPISODE.toString();
        hasBackDrop = vo.hasTvShowBackdrop();
      }
      Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
      intent.putExtra("library_id", getLibrary().getId());
      intent.putExtra("id", vo.getId());
      intent.putExtra("type", type);
      intent.putExtra("file_id", fileId);
      intent.putExtra("date", vo.getDate());
      intent.putExtra("key_has_backdrop", hasBackDrop);
      intent.putExtra("tv_show_id", vo.getTVShowId());
      intent.putExtra("season", vo.getSeason());
      intent.putExtra("episode", vo.getEpisode());
      // The poster mtime extra is added only when the metadata carries additional data.
      if (vo.getAdditional() != null) {
        intent.putExtra("key_post_mtime", vo.getAdditional().getPosterMtime());
      }
      startActivityForResult(intent, 4);
    }
  }

  @Override
  public Common.VideoType getVideoType() {
    // Reports TVSHOW_EPISODE for TV-show libraries, matching the type onFolderItemClick sends to
    // the detail screen.
    Common.VideoType type = getLibrary().getVideoType();
    if (type == Common.VideoType.TVSHOW) {
      return Common.VideoType.TVSHOW_EPISODE;
    }
    return type;
  }

  @Override
  public String getCollectionId() {
    return "-1";
  }

  @Override
  public boolean isSmartCollection() {
    return false;
  }

  /**
   * Its span lookup asks the adapter for the view type at layout time and reads getSpanCount on
   * each call, so rows added later and a span changed by onConfigurationChanged are honoured
   * without building a new manager.
   */
  static class FolderGridLayoutManager extends GridLayoutManager {
    public FolderGridLayoutManager(Context context, FolderAdapter adapter, int spanCount) {
      super(context, spanCount);
      setSpanSizeLookup(new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // Headers take the whole row.
          return adapter.getItemViewType(position) == 2
              ? FolderGridLayoutManager.this.getSpanCount()
              : 1;
        }
      });
    }
  }
}
