/*
 * Abstract fragment that shows a folder's contents in an AbsListView. It loads pages through
 * mFCListDownloader and pushes each result into mAdapter via setFolderList. A click on a folder
 * entry goes to mListener along with the list's saved scroll state, and a click on any other entry
 * opens VideoInfoActivity for that video. refresh saves the scroll state, clears the list, reloads
 * it and restores the position. Further pages are requested when the selection reaches the last
 * row or when scrolling stops at the last item, and each page is handed to addFolderList.
 */
package com.zalvono.dsvideo.folder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.core.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ContentListFragment;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.loader.OnLoadFolderContentListener;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo.FolderContent;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;

import java.util.List;

abstract public class FolderContentListFragment extends ContentListFragment implements OnFolderItemClickListener{

    protected List<FolderContent> mFolderContentList;
    protected FolderAdapter mAdapter;
    /**
     * refresh returns early while this is null, so no loading happens until a loader is assigned.
     */
    FolderContentLoader mFCListDownloader;

    /**
     * When null, clicks on folder entries do nothing.
     */
    OnFolderChangeListener mListener;

    public interface OnFolderChangeListener {
        void onFolderChange(FolderContent folder,  Parcelable listViewState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getAbsListView().setFastScrollEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, waits for the next layout pass and then rebuilds the
        // adapter 200 ms later. The listener removes itself so this runs once per change.
        getAbsListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        setAdapter();
                    }
                }, 200);
                getAbsListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.folder_content, menu);
        // On large screens the navigation item is always shown in the action bar instead of the
        // overflow menu.
        if (mIsLargeScreen) {
            MenuItem menuItem = menu.findItem(R.id.menu_navigation);
            if (menuItem != null) {
                MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Passing true makes the loader download again instead of reusing what it already
                // holds.
                refresh(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A null list clears the view; setupEmptyView receives the same possibly null list to decide
     * whether the empty state shows.
     */
    public void setFolderList(List<FolderContent> folderList) {
        mFolderContentList = folderList;
        if (mAdapter != null) {
            mAdapter.setFolderContentList(mFolderContentList);
            mAdapter.notifyDataSetChanged();
        }
        setupEmptyView(mFolderContentList);
        // Expandable lists have all groups expanded again after every update, so new data never
        // appears collapsed.
        if (getAbsListView() instanceof ExpandableListView) {
            Common.expandAllChild((ExpandableListView) getAbsListView());
        }
    }

    /**
     * Each page that loadMore returns is passed here, and the body is empty at this level.
     */
    public void addFolderList(List<FolderContent> folderList){

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Adapter adapter = adapterView.getAdapter();
        // The adapter's items are cast to FolderContent, so the adapter must return that type from
        // getItem.
        FolderContent folderContent = (FolderContent)adapter.getItem(i);
        onFolderItemClick(folderContent);
    }

    @Override
    public void onFolderItemClick(FolderContent folderContent) {
        // Only the type "folder" navigates; every other type is handled as a video.
        if (folderContent.getType().equals("folder")) {
            if (mListener != null) {
                // The saved list state goes with the folder so the receiver can restore the scroll
                // position later.
                mListener.onFolderChange(folderContent, getAbsListView().onSaveInstanceState());
            }

        }else{
            String folderContentId =folderContent.getId();
            VideoV2Vo v2Vo = folderContent.getAddition().getVideo();
            String videoType = getLibrary().getVideoType().toString();
            boolean hasBackDrop = v2Vo.hasBackDrop();

            // In TV show libraries the entry is an episode, so the type becomes TVSHOW_EPISODE and
            // the backdrop flag comes from the show's backdrop instead of the video's.
            if (getLibrary().getVideoType() == Common.VideoType.TVSHOW) {
                videoType = Common.VideoType.TVSHOW_EPISODE.toString();
                hasBackDrop = v2Vo.hasTvShowBackdrop();
            }
            Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
            intent.putExtra("library_id", getLibrary().getId());
            intent.putExtra("id", v2Vo.getId());
            intent.putExtra("type", videoType);
            intent.putExtra("file_id", folderContentId);
            intent.putExtra("date", v2Vo.getDate());
            intent.putExtra("key_has_backdrop", hasBackDrop);
            intent.putExtra("tv_show_id", v2Vo.getTVShowId());
            intent.putExtra("season", v2Vo.getSeason());
            intent.putExtra("episode", v2Vo.getEpisode());

            // The poster mtime is added only when the video carries additional info.
            if (v2Vo.getAdditional() != null) {
                intent.putExtra("key_post_mtime", v2Vo.getAdditional().getPosterMtime());
            }
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selection by keyboard or d-pad on the last row triggers paging, the same as scrolling to
        // the end.
        if (isLastRow(position)) {
            LoadMoreIfNecessary();
        }
    }

    protected boolean isLastRow(int position) {
        // With 20 items, only position 19 counts as the last row.
        return position == mFolderContentList.size() - 1;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void refresh(boolean forceDownload) {
        if (mFCListDownloader == null) {
            return;
        }
        // The first refresh only marks the list as initialised and keeps whatever mListViewState
        // already holds. Later refreshes capture the current scroll position before the list is
        // cleared.
        if (mIsListViewInit) {
            mListViewState = getAbsListView().onSaveInstanceState();
        } else {
            mIsListViewInit = true;
        }
        // Clears the old contents first so they are not shown while the new load runs.
        setFolderList(null);
        mFCListDownloader.refresh(forceDownload, new OnLoadFolderContentListener() {
            @Override
            public void onLoadFolderContent(FolderContentVo folderContentVo) {
                List<FolderContent> folderList = folderContentVo.getData().getFolderContents();
                setFolderList(folderList);
                // Restores the scroll position only after the new data is in the adapter, so the
                // position refers to the new rows.
                if (mListViewState != null) {
                    getAbsListView().onRestoreInstanceState(mListViewState);
                }
            }

            @Override
            public void onGetError(final int errNo) {
                showError(ErrorCode.getErrStrWithCode(errNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Error code 105 opens the login page once the error dialog's button is
                        // clicked; other codes only close the dialog.
                        if (errNo == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
                // On failure the list is cleared so the empty view shows instead of stale rows.
                setFolderList(null);
            }
        });
    }

    private void LoadMoreIfNecessary() {
        // The isLoading check keeps repeated scroll and selection events from requesting the same
        // page twice while a load is still running.
        if (mFCListDownloader.needLoadMore() && !mFCListDownloader.isLoading()) {
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mFCListDownloader.loadMore(new OnLoadFolderContentListener() {
                @Override
                public void onLoadFolderContent(FolderContentVo folderContentVo) {
                    List<FolderContent> folderList = folderContentVo.getData().getFolderContents();
                    // The new page goes to addFolderList, then the adapter is notified so the rows
                    // redraw.
                    addFolderList(folderList);
                    if (mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                }
                @Override
                public void onGetError(final int errNo) {
                    showError(ErrorCode.getErrStrWithCode(errNo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (errNo == 105) {
                                Utils.showLoginPage(getContext());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the next page once scrolling stops at the last item
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            LoadMoreIfNecessary();
        }
    }
}
