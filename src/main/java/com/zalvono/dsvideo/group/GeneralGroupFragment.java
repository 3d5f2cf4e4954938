/*
 * Shows a paged list of recording groups fetched by a TVRecordingListLoader that is built from the
 * api_type argument, while subclasses supply the view and the adapter. A full refresh clears the
 * list, reloads it and rebuilds the adapter through setData; later pages are appended through
 * addData followed by notifyDataSetChanged. Loading more starts either when the last row is
 * selected or when scrolling stops with the last item visible. Both routes go through
 * LoadMoreIfNecessary, which skips the request while one is running or when none is needed. Load
 * errors show a dialog, and dismissing it opens the login page when the error code is 105.
 */
package com.zalvono.dsvideo.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.loader.TVRecordingListLoader;
import com.zalvono.dsvideo.loader.OnGroupListLoadListener;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.GroupVo;

import java.util.ArrayList;
import java.util.List;

public abstract class GeneralGroupFragment extends BaseGroupFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Read once in onCreate from the arguments; it is the only input that decides what the loader
     * fetches.
     */
    protected int apiType;
    protected List<GroupVo.Group> mGroupList;
    protected TVRecordingListLoader mLoader;
    public static final String API_TYPE = "api_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances are expected to come from a factory that puts API_TYPE in the arguments; a
        // missing key reads as 0.
        apiType = getArguments().getInt(API_TYPE);
        mLoader = new TVRecordingListLoader(apiType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_refresh){
            refresh(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setData(List<? extends GroupVo.Group> list) {
        // Copies the incoming list into a list this fragment owns, so addData can append to it and
        // the adapter built next holds that same list; a null input leaves the list null and shows
        // the empty view.
        mGroupList = null;
        if(list != null) {
            mGroupList = new ArrayList<>();
            mGroupList.addAll(list);
        }

        // A new adapter is built on each call because the list reference may have just been
        // replaced.
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemSelectedListener(this);
        setupEmptyView(mGroupList);
    }

    @Override
    protected void addData(List<? extends GroupVo.Group> list) {
        if(list != null) {
            mGroupList.addAll(list);
        }
    }

    @Override
    public void refresh(boolean isSwipeUpRefresh) {
        // The scroll state is captured before setData(null) clears the list, then reapplied after
        // the reload so the user keeps their place.
        final Parcelable listViewState = mListView.onSaveInstanceState();
        setData(null);
        mLoader.refresh(isSwipeUpRefresh, new OnGroupListLoadListener() {
            @Override
            public void onGroupListLoaded(GroupVo.Groups groups) {
                setData(groups.getGroups());
                if (listViewState != null) {
                    mListView.onRestoreInstanceState(listViewState);
                }
            }

            @Override
            public void onGetError(final int error) {
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only code 105 leads anywhere after the dialog; any other error just
                        // closes it.
                        if(error == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keyboard or remote selection that reaches the final row starts the same load-more path
        // as scrolling does.
        if(isLastRow(position)){
            LoadMoreIfNecessary();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Each row here holds one group, so only the final index matches; subclasses that put several
     * items in a row override this.
     */
    protected boolean isLastRow(int position) {//does data reach end
        return position == mGroupList.size() - 1;
    }

    private void LoadMoreIfNecessary(){
        // The isLoading check stops a second request from starting while a page is still on its
        // way, since the selection path and the scroll path can both fire close together.
        if(mLoader.needLoadMore() && !mLoader.isLoading()){
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mLoader.loadMore(new OnGroupListLoadListener() {
                @Override
                public void onGroupListLoaded(GroupVo.Groups groups) {
                    // The adapter holds mGroupList itself, so appending and then notifying is
                    // enough to show the new groups without building another adapter.
                    addData(groups.getGroups());
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onGetError(final int error) {
                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(error == 105) {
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
        // Checking only when scrolling comes to rest avoids starting a load on every scroll frame;
        // getCount minus one is the final adapter position.
        if (scrollState==SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() -1) {
            LoadMoreIfNecessary();
        }

    }
}
