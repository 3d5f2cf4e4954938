/*
 * Shows a library folder's contents as sectioned thumbnail grids inside an ExpandableListView.
 * newInstance packs the library, folder id and saved list state into the arguments. onCreate reads
 * them back to build the FolderContentLoader and keep the list state, and onCreateView sets up the
 * list view. setAdapter then binds mFolderContentList to a FolderSectionGridAdapter and expands
 * every group.
 */
package com.zalvono.dsvideo.folder;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class FolderThumbnailGridFragment extends FolderContentListFragment {

    /**
     * Only the library, folder id and list state go into the arguments bundle; the listener is
     * written straight to the field.
     */
    public static FolderThumbnailGridFragment newInstance(LibraryListVo.Library library, String folderId, Parcelable listViewState, OnFolderChangeListener listener) {
    	FolderThumbnailGridFragment fragment = new FolderThumbnailGridFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("library", library);
        bundle.putString("folder_id", folderId);
        bundle.putParcelable("listview_state", listViewState);
        fragment.mListener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys written by newInstance, so the key strings in both places must stay
        // identical; a missing key reads back as null.
        Bundle bundle = getBundle();
        LibraryListVo.Library library = (LibraryListVo.Library) bundle.getSerializable("library");
        String folderId = bundle.getString("folder_id");

        setLibrary(library);
        mFCListDownloader = new FolderContentLoader(library, folderId);
        mListViewState = bundle.getParcelable("listview_state");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_folder_grid, container, false);

        ExpandableListView listView = (ExpandableListView) v.findViewById(R.id.list);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Prevent the collapse action when user click the group header
            public boolean onGroupClick (ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            } }
        );

        // Override the indicator to always be invisible
        listView.setGroupIndicator(null);
        // The list shows this view instead of its rows while the adapter has no items.
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        setAbsListView(listView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setAdapter() {
        FolderSectionGridAdapter adapter = new FolderSectionGridAdapter(getActivity(), getLibrary().getVideoType());
        adapter.setOnFolderItemClickListener(this);
        // The content list is given to the adapter before the adapter is attached, so the first
        // layout already has the data.
        mAdapter = adapter;
        mAdapter.setFolderContentList(mFolderContentList);
        ExpandableListView listView = this.getExpandableListView();
        listView.setAdapter(adapter);
        // Expansion runs after setAdapter so it acts on the new adapter's groups; with the group
        // click handler consuming clicks, the sections stay open.
        Common.expandAllChild(listView);
    }
}
