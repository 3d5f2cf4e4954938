/*
 * Shows collections as a plain list. newInstance puts the saved list-view state into the arguments
 * under "listview_state" and sets the callback listener directly on the new instance. onCreateView
 * inflates the list layout and stores its ListView in the inherited mListView field. getAdapter
 * builds a CollectionListAdapter over the inherited collection list and sharing flag, with this
 * fragment registered as the adapter's listener.
 */
package com.zalvono.dsvideo.collection;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.group.BaseGroupFragment;

public class OriginCollectionListFragment extends BaseOriginCollectionFragment{
    public static OriginCollectionListFragment newInstance(BaseGroupFragment.CallBacks listener, Parcelable listViewState){
        OriginCollectionListFragment ret = new OriginCollectionListFragment();

        Bundle args = new Bundle();
        args.putParcelable("listview_state", listViewState);
        ret.setArguments(args);
        // The listener is assigned to the field, not stored in the arguments bundle, so only the
        // Parcelable state goes through setArguments.
        ret.mListener = listener;

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list);
        return rootView;
    }

    @Override
    protected BaseAdapter getAdapter() {
        CollectionListAdapter adapter = new CollectionListAdapter(getActivity(), mCollectionList, mIsSupportSharing);
        adapter.setListener(this);
        return adapter;
    }
}
