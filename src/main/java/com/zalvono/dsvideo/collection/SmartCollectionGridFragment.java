/*
 * Shows smart collections as a grid. newInstance stores the saved list-view state in the arguments
 * under "listview_state" and sets the callback listener on the new instance. onCreateView sizes
 * the grid's columns from the collection grid image size and stores the GridView in the inherited
 * mListView field. onConfigurationChanged recomputes that width. getAdapter supplies a
 * CollectionGridAdapter, with this fragment as its listener.
 */
package com.zalvono.dsvideo.collection;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.group.BaseGroupFragment;

public class SmartCollectionGridFragment extends BaseSmartCollectionFragment {

    public static SmartCollectionGridFragment newInstance(BaseGroupFragment.CallBacks listener, Parcelable listViewState){
        SmartCollectionGridFragment ret = new SmartCollectionGridFragment();

        Bundle args = new Bundle();
        args.putParcelable("listview_state", listViewState);
        ret.setArguments(args);
        ret.mListener = listener;

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection_grid, container, false);

        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        // The column width is the width of the grid image size computed from the container's
        // current width, so this needs a non-null container.
        gridView.setColumnWidth(Common.getGridImageSize(Common.VideoType.COLLECTION, container.getWidth()).getWidth());
        mListView = gridView;

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change the size is taken from the overload without a width
        // argument. The null check skips the update when no view has been created yet.
        final Common.Size gridImageSize = Common.getGridImageSize(Common.VideoType.COLLECTION);
        GridView listView = (GridView) mListView;
        if(listView != null) {
            listView.setColumnWidth(gridImageSize.getWidth());
        }
    }

    @Override
    protected BaseAdapter getAdapter() {
        CollectionGridAdapter adapter = new CollectionGridAdapter(getActivity(), mCollectionList, mIsSupportSharing);
        adapter.setListener(this);
        return adapter;
    }
}
