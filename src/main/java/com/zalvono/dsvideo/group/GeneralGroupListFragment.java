/*
 * Single-column form of the group fragment: it inflates a ListView from the thumbnail_list layout
 * and shows groups through GroupListAdapter. It keeps the base rule that only the final position
 * counts as the last row.
 */
package com.zalvono.dsvideo.group;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;

public class GeneralGroupListFragment extends GeneralGroupFragment {

    /**
     * @param listener The CallBacks.
     * @return A new instance of fragment.
     */
    public static GeneralGroupListFragment newInstance(CallBacks listener, int apiType, Parcelable listViewState) {
        GeneralGroupListFragment fragment = new GeneralGroupListFragment();

        Bundle args = new Bundle();
        args.putInt(API_TYPE, apiType);
        args.putParcelable("listview_state", listViewState);
        fragment.setArguments(args);
        // The listener is set on the instance itself and is not carried in the arguments Bundle.
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.thumbnail_list, container, false);
        // This must be assigned here because setData and refresh in the base class use mListView.
        mListView = (ListView) root.findViewById(R.id.list);

        return root;
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new GroupListAdapter(Common.VideoType.TV_RECORD, getActivity(), mGroupList);
    }
}
