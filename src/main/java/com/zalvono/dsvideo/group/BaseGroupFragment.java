/*
 * Base fragment for screens that list groups in an AbsListView; subclasses provide the adapter,
 * the list view, data loading and refresh. onViewCreated wires the list as its own click and
 * scroll listener and restores a scroll state passed in the arguments. onResume triggers a
 * non-forced refresh every time. A tap on an item is forwarded, together with the current list
 * state, to the CallBacks listener. mRefreshReceiver turns two local broadcast actions into forced
 * or non-forced refreshes.
 */
package com.zalvono.dsvideo.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.vos.video.GroupVo;

import java.util.List;

public abstract class BaseGroupFragment extends BasicFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Refreshable {
    protected BaseAdapter mAdapter;
    /**
     * Must be assigned by the subclass before super.onViewCreated runs, because that method
     * dereferences it straight away.
     */
    protected AbsListView mListView;
    protected LocalBroadcastManager mBroadcastManager;
    /**
     * May be null; taps are then ignored.
     */
    protected CallBacks mListener;

    /**
     * The REFRESH action forces a refresh and UPDATE asks for a non-forced one; any other action
     * is ignored.
     */
    protected BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvono.dsvideo.collection.REFRESH".equals(action)) {
                refresh(true);
            } else if ("com.zalvono.dsvideo.collection.UPDATE".equals(action)) {
                refresh(false);
            }
        }
    };

    public BaseGroupFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.basic_group_list, menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu is not called and the group list menu
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setFastScrollEnabled(true);
        mListView.setEmptyView(view.findViewById(R.id.empty_view));
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // getArguments must not be null here or this throws; the "listview_state" entry is
        // optional and restores the earlier scroll position when present.
        Parcelable listState = getArguments().getParcelable("listview_state");
        if (listState != null) {
            mListView.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so each return to the screen asks subclasses
        // for a non-forced refresh.
        refresh(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Adapter items must be GroupVo.Group, or the cast throws. The list state is captured at
        // tap time so the listener can bring back the same scroll position later.
        GroupVo.Group collection = (GroupVo.Group) mAdapter.getItem(pos);

        if (mListener != null) {
            mListener.onGroupClicked(collection, mListView.onSaveInstanceState());
        }
    }

    /**
     * An empty non-null list shows the "empty" message. A null list counts as still loading and
     * shows the loading indicator, and so does a non-empty list.
     */
    public void setupEmptyView(List<?> list) {
        if (mListView != null) {
            View emptyView = mListView.getEmptyView();
            if (emptyView != null) {
                if (list != null && list.size() == 0) {
                    emptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                    emptyView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    emptyView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    emptyView.findViewById(R.id.empty).setVisibility(View.GONE);
                }
            }
        }
    }

    public Parcelable getListViewState() {
        // Null until the subclass has set mListView.
        return mListView != null ? mListView.onSaveInstanceState() : null;
    }

    protected abstract void setData(List<? extends GroupVo.Group> list);

    protected abstract void addData(List<? extends GroupVo.Group> list);

    protected abstract BaseAdapter getAdapter();

    @Override
    public abstract void refresh(boolean force);


    /**
     * Implemented by the host to react to a tapped group; listViewState is the list's saved state
     * at the moment of the tap.
     */
    public interface CallBacks {
        void onGroupClicked(GroupVo.Group collection, Parcelable listViewState);
    }
}
