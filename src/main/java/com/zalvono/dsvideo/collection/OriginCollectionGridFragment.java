/*
 * Grid form of the ordinary collection page. newInstance keeps the list state in the arguments and
 * the click callbacks directly on the instance. onCreateView supplies a GridView as mListView, and
 * getAdapter builds a CollectionGridAdapter over mCollectionList with this fragment as its
 * CollectionOperation listener. Column width follows the grid image size for collections and is
 * recomputed on configuration changes.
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

public class OriginCollectionGridFragment extends BaseOriginCollectionFragment {
    public static OriginCollectionGridFragment newInstance(BaseGroupFragment.CallBacks callBacks, Parcelable listViewState) {
        OriginCollectionGridFragment fragment = new OriginCollectionGridFragment();
        Bundle bundle = new Bundle();
        // Stored under "listview_state" so the base class can restore the list position.
        bundle.putParcelable("listview_state", listViewState);
        fragment.setArguments(bundle);
        // The callbacks are held only on this instance, not in the arguments bundle.
        fragment.mListener = callBacks;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection_grid, container, false);
        GridView list = (GridView) rootView.findViewById(R.id.gridview);
        // The column width comes from the container's width when the view is inflated;
        // onConfigurationChanged uses the overload that takes no width.
        list.setColumnWidth(Common.getGridImageSize(Common.VideoType.COLLECTION, container.getWidth()).getWidth());
        mListView = list;
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Common.Size size = Common.getGridImageSize(Common.VideoType.COLLECTION);
        GridView gridView = (GridView) mListView;
        // The view may not exist yet when the configuration changes, so a null grid is skipped.
        if (gridView != null)
            gridView.setColumnWidth(size.getWidth());
    }

    @Override
    protected BaseAdapter getAdapter() {
        CollectionGridAdapter adapterG = new CollectionGridAdapter(getActivity(), mCollectionList, mIsSupportSharing);
        // The fragment itself is the CollectionOperation, so menu actions from the grid reach it
        // directly.
        adapterG.setListener(this);
        return adapterG;
    }
}
