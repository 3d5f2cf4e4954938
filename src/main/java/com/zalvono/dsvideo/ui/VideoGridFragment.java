/*
 * Shows one tab of a library as a Leanback vertical grid that mixes video, folder and group cards.
 * The tab tag picks a loader, and more items are paged in when selection reaches the last row. A
 * click either opens a details activity with a shared-element transition or drills down: folders
 * push the current folder and grid position onto a stack, groups store a program or channel title,
 * and both then call refresh to build a new loader. onBackPressed unwinds that drill-down state
 * before the host handles back. The single mloader field is shared by refresh, loadData,
 * LoadMoreIfNecessary and onDestroy, and a running load is aborted before another replaces it.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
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
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.leanback.app.CustomVerticalGridFragment;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.loader.FolderListLoader;
import com.zalvono.dsvideo.loader.GroupListLoader;
import com.zalvono.dsvideo.loader.GroupVideoListLoader;
import com.zalvono.dsvideo.loader.ItemListLoader;
import com.zalvono.dsvideo.loader.OnItemListLoadListener;
import com.zalvono.dsvideo.loader.VideoListLoader;
import com.zalvono.dsvideo.model.FolderItem;
import com.zalvono.dsvideo.model.GeneralItems;
import com.zalvono.dsvideo.model.GroupItem;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.presenter.FolderCardPresenter;
import com.zalvono.dsvideo.presenter.GroupCardPresenter;
import com.zalvono.dsvideo.presenter.VideoCardPresenter;

import java.util.Collection;
import java.util.Stack;

public class VideoGridFragment extends CustomVerticalGridFragment {
    private Library mLibrary;
    private WebApiConnectionManager mCM;
    private CacheManager mCacheManager;
    private BackgroundHelper mBackgroundHelper;
    private ArrayObjectAdapter mVideoAdapter;
    /**
     * Folders the user has entered, each holding the grid position selected when it was left, so
     * popping restores both the folder and the selection.
     */
    private Stack<FolderStackItem> mFolderStack = new Stack<>();
    /**
     * Starts with the empty folder id, which is what FolderListLoader receives for the top level.
     */
    private FolderStackItem mCurrentFolderStackItem = new FolderStackItem("");
    /**
     * A string resource id from newInstance; it decides the loader type in refresh and the column
     * count in onCreate.
     */
    private int mTag;
    private int mDefaultColumns;
    /**
     * While non-null, the program tab lists the videos of this group instead of the group list;
     * the same holds for mChannelTitle on the channel tab, and back clears them.
     */
    private String mProgramTitle;
    private String mChannelTitle;
    private TabContainerFragment.TitleListener mTitleListener;

    /**
     * The only loader in use; refresh replaces it every time.
     */
    ItemListLoader mloader = null;

    // Bound by VideoGridFragment_ViewBinding
    BrowseFrameLayout mBrowseFrame;

    /**
     * Arguments travel in a Bundle so that onCreate can read them back even when the system
     * recreates the fragment.
     */
    public static VideoGridFragment newInstance(Library library, int tag) {
        VideoGridFragment fragment = new VideoGridFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        args.putInt("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTitleListener(TabContainerFragment.TitleListener titleListener) {
        mTitleListener = titleListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLibrary = (Library) getArguments().getSerializable("library");
        mTag = getArguments().getInt("tag");
        mCM = WebApiConnectionManager.getInstance();
        mCacheManager = CacheManager.getInstance();
        mBackgroundHelper = new BackgroundHelper(this);

        // Picks a card presenter by each item's runtime class, so one adapter can hold videos,
        // folders and groups together.
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(VideoItem.class, new VideoCardPresenter());
        selector.addClassPresenter(FolderItem.class, new FolderCardPresenter());
        selector.addClassPresenter(GroupItem.class, new GroupCardPresenter());
        mVideoAdapter = new ArrayObjectAdapter(selector);
        setAdapter(mVideoAdapter);

        // Folder tabs use 4 columns; other tabs use 6 for "movie" and "tvshow" libraries and 4
        // otherwise. isLastRow also divides by mDefaultColumns, so it must match the grid
        // presenter.
        if (mTag == R.string.by_folder) {
            mDefaultColumns = 4;
        } else {
            if (mLibrary.getType().equals("movie") ||
                    mLibrary.getType().equals("tvshow")) {
                mDefaultColumns = 6;
            } else {
                mDefaultColumns = 4;
            }
        }

        // Must run after mDefaultColumns is set, because it builds the grid presenter from it.
        setupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_grid, container, false);
        // Fills mBrowseFrame from the inflated layout.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, unforced.
        refresh(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a load still in progress when the fragment goes away.
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }
    }

    @Override
    public void showTitle(boolean show) {
        super.showTitle(show);
        if (mTitleListener != null) {
            mTitleListener.onShowTitle(show);
        }
    }

    /**
     * Shows the loading view, then builds a loader for the current state. The folder tab loads the
     * current folder id. Program and channel tabs list groups while their title is null, and
     * otherwise the videos of that group. Other tabs map the tag to a category: recently_released
     * and recently_recorded both use RECENTLY_RELEASE, and a tag matching none passes a null
     * category. forced is passed on to the loader's refresh.
     */
    public void refresh(boolean forced) {
        showLoadingView();
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }

        Common.VideoCategory category = null;
        if (mTag == R.string.by_folder) {
            mloader = new FolderListLoader(mLibrary, mCurrentFolderStackItem.getFolderId());
        } else if (mTag == R.string.filter_by_program) {
            if (mProgramTitle == null) {
                mloader = new GroupListLoader(mLibrary, "group_program");
            } else {
                mloader = new GroupVideoListLoader(mLibrary, mProgramTitle, "group_program");
            }
        } else if (mTag == R.string.filter_by_channel) {
            if (mChannelTitle == null) {
                mloader = new GroupListLoader(mLibrary, "group_channel");
            } else {
                mloader = new GroupVideoListLoader(mLibrary, mChannelTitle, "group_channel");
            }
        } else {
            if (mTag == R.string.all) {
                category = Common.VideoCategory.ALL;
            } else if (mTag == R.string.recently_added) {
                category = Common.VideoCategory.RECENTLY_ADDED;
            } else if (mTag == R.string.recently_watched) {
                category = Common.VideoCategory.RECENTLY_WATCHED;
            } else if (mTag == R.string.recently_released || mTag == R.string.recently_recorded) {
                category = Common.VideoCategory.RECENTLY_RELEASE;
            }
            mloader = new VideoListLoader(mLibrary, category);
        }
        loadData(forced);
    }

    /**
     * Clears the adapter first, so a refresh replaces the grid instead of appending to it; mloader
     * is non-null here because refresh assigns it in every branch.
     */
    private void loadData(boolean isRefresh) {
        mVideoAdapter.clear();
        if (mloader != null && mloader.isLoading()) {
            mloader.abort();
        }
        mloader.refresh(isRefresh, new OnItemListLoadListener() {
            @Override
            public void onVideoListLoaded(GeneralItems items) {
                onContentLoaded(items.getItems());
            }

            @Override
            public void onGetError(int errorCode) {
                // Error code 105 opens the welcome page, only while the fragment is still
                // attached, because getActivity() needs an attached fragment. Other errors
                // replace the loading view with the empty view.
                if (errorCode == 105) {
                    if (isAdded()) {
                        Utils.showWelcomePage(getActivity());
                    }
                } else {
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Appends at the current end, so the same method serves the first page after a clear and each
     * load-more page, e.g. 24 items plus 24 more gives 48. The empty view appears only when the
     * whole adapter is empty, so an empty extra page keeps the main view.
     */
    private void onContentLoaded(Collection content) {
        mVideoAdapter.addAll(mVideoAdapter.size(), content);
        if (mVideoAdapter.size() > 0) {
            showMainView();
        } else {
            showEmptyView();
        }
    }

    private void setupFragment() {
        setGridPresenter(mDefaultColumns);

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Builds a new presenter on each call; isLastRow still divides by mDefaultColumns, not by the
     * value passed here.
     */
    public void setGridPresenter(int columns) {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(columns);
        setGridPresenter(gridPresenter);
    }

    /**
     * Tries the folder stack first, then the group title; false means there was nothing to unwind.
     */
    public boolean onBackPressed() {
        return onFolderStackPop() || onGroupPop();
    }

    private boolean onFolderStackPop() {
        if (mTag != R.string.by_folder) return false;

        if (!mFolderStack.empty()) {
            mCurrentFolderStackItem = mFolderStack.pop();
            refresh(false);
            // Reselects the card that was chosen when the popped folder was entered.
            getVerticalGridView().setSelectedPosition(mCurrentFolderStackItem.getPosition());
            getVerticalGridView().requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Returning to the group list only needs the title cleared, because refresh then picks
     * GroupListLoader.
     */
    private boolean onGroupPop() {
        if (mTag == R.string.filter_by_program) {
            if (mProgramTitle != null) {
                mProgramTitle = null;
                refresh(false);
                getVerticalGridView().requestFocus();
                return true;
            }
        } else if (mTag == R.string.filter_by_channel) {
            if (mChannelTitle != null) {
                mChannelTitle = null;
                refresh(false);
                getVerticalGridView().requestFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * "tvshow" opens TVShowDetailsActivity and also passes the library; any other type opens
     * VideoDetailsActivity. The clicked card's image is the shared element under the name "hero".
     */
    private void openDetailActivity(View sharedView, String videoId, String videoType, String url) {
        Intent intent;
        if ("tvshow".equals(videoType)) {
            intent = new Intent(getActivity(), TVShowDetailsActivity.class);
            intent.putExtra("library", mLibrary);
        } else {
            intent = new Intent(getActivity(), VideoDetailsActivity.class);
        }
        intent.putExtra("video_id", videoId);
        intent.putExtra("video_type", videoType);
        intent.putExtra("poster_url", url);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(),
                sharedView,
                "hero");
        startActivity(intent, options.toBundle());
    }

    /**
     * Integer division on both sides. With 4 columns and 10 items, rows = 2 and the limit is row
     * 1, so positions 4 to 9 count as the last row. With fewer items than columns, rows - 1 is -1
     * and every position counts.
     */
    protected boolean isLastRow(int position) {
        int rows = mVideoAdapter.size() / mDefaultColumns;
        return (position / mDefaultColumns) >= (rows - 1);
    }

    /**
     * Loads only when the loader reports more data and is idle, which stops repeated selections in
     * the last row from starting overlapping loads. Unlike loadData, errors other than 105 are
     * ignored, so the grid keeps its current items.
     */
    private void LoadMoreIfNecessary() {
        if (mloader != null) {
            if (mloader.needLoadMore() && !mloader.isLoading()) {
                Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
                mloader.loadMore(new OnItemListLoadListener() {
                    @Override
                    public void onVideoListLoaded(GeneralItems items) {
                        onContentLoaded(items.getItems());
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        if (errorCode == 105) {
                            if (isAdded()) {
                                Utils.showWelcomePage(getActivity());
                            }
                        }
                    }
                });
            }
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Assumes every card view is a CustomImageCardView; its main image becomes the shared
            // element for the transition.
            ImageView mainImageView = ((CustomImageCardView) itemViewHolder.view).getMainImageView();

            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                openDetailActivity(mainImageView, videoItem.getId(), videoItem.getType(), videoItem.getPosterUrl());
            } else if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                if (folderItem.isFolder()) {
                    // Saves the current selection into the item before pushing it; the new folder
                    // starts at position 0.
                    mCurrentFolderStackItem.setPosition(getVerticalGridView().getSelectedPosition());
                    mFolderStack.push(mCurrentFolderStackItem);
                    mCurrentFolderStackItem = new FolderStackItem(folderItem.getFolderId());
                    refresh(false);
                    getVerticalGridView().setSelectedPosition(0);
                    getVerticalGridView().requestFocus();
                } else {
                    // In folder view a "tvshow" file is opened as "tvshow_episode", so it goes to
                    // VideoDetailsActivity; other types pass through unchanged.
                    String videoType = ("tvshow".equals(folderItem.getVideoType()))
                            ? "tvshow_episode"
                            : folderItem.getVideoType();
                    openDetailActivity(mainImageView, folderItem.getVideoId(), videoType, folderItem.getPosterUrl());
                }
            } else if (item instanceof GroupItem) {
                GroupItem group = (GroupItem) item;

                // Any group type other than "group_program" is treated as a channel.
                if ("group_program".equals(group.getGroupType())) {
                    mProgramTitle = group.getTitle();
                } else {
                    mChannelTitle = group.getTitle();
                }
                refresh(false);
                getVerticalGridView().requestFocus();
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                VideoItem videoItem = (VideoItem) item;
                // Only video cards change the backdrop; folder and group cards leave the previous
                // one.
                mBackgroundHelper.loadBackgroundDrawable(videoItem.getBackdropUrl(), false);
            }

            // Derives the position from the adapter, because this callback does not supply one.
            int position = mVideoAdapter.indexOf(item);
            if (isLastRow(position)) {
                LoadMoreIfNecessary();
            }
        }
    }

    /**
     * Pairs a folder id with the grid position to restore when the user returns to that folder.
     */
    private static class FolderStackItem {
        String folderId;
        int position;

        FolderStackItem(String folderId) {
            this.folderId = folderId;
            this.position = 0;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public String getFolderId() {
            return folderId;
        }
    }
}
