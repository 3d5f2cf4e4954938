/*
 * Hosts the sectioned folder view: it builds an ExpandableListView whose groups stay expanded and
 * plugs in FolderSectionListAdapter. newInstance puts the library, folder id and saved list state
 * into the arguments, which onCreate reads back to set the library, create a FolderContentLoader
 * and keep the list state. setAdapter builds the adapter from mFolderContentList, and
 * addFolderList merges later pages into that same adapter.
 */
package com.zalvono.dsvideo.folder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.List;

public class FolderSectionListFragment extends FolderContentListFragment {

    private Activity mActivity;

    public static FolderSectionListFragment newInstance(LibraryListVo.Library library, String folderId, Parcelable listViewState, FolderContentListFragment.OnFolderChangeListener listener) {
        FolderSectionListFragment fragment = new FolderSectionListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("library", library);
        bundle.putString("folder_id", folderId);
        bundle.putParcelable("listview_state", listViewState);
        // The listener is set on the field directly rather than through the arguments bundle.
        fragment.mListener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the adapter's context, so setAdapter must run after the fragment is attached.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getBundle();
        LibraryListVo.Library library = (LibraryListVo.Library)bundle.getSerializable("library");
        String folderId = bundle.getString("folder_id");

        setLibrary(library);
        // The loader is bound to this library and folder id.
        mFCListDownloader = new FolderContentLoader(library, folderId);
        mListViewState = bundle.getParcelable("listview_state");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_folder_thumbnail_list, container, false);

        ExpandableListView listView = (ExpandableListView) fragmentView.findViewById(R.id.list);
        // disable group click event
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // -- prevent group from closing
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int group, long id) {
                // Returning true consumes group clicks, so a section header can never collapse its
                // items.
                return true;
            }
        });
        // remove group indicator from the left
        listView.setGroupIndicator(null);
        listView.setEmptyView(fragmentView.findViewById(R.id.empty_view));
        setAbsListView(listView);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setAdapter() {
        FolderSectionListAdapter adapter = new FolderSectionListAdapter(mActivity, getLibrary().getVideoType());
        adapter.setFolderContentList(mFolderContentList);
        adapter.setOnFolderItemClickListener(this);
        mAdapter = adapter;

        ExpandableListView listView = (ExpandableListView) getAbsListView();
        // The same adapter serves as child click listener and as list adapter; all groups are then
        // expanded, since they otherwise start collapsed.
        listView.setOnChildClickListener(adapter);
        listView.setAdapter(adapter);
        Common.expandAllChild(listView);
    }

    @Override
    public void addFolderList(List<FolderContentVo.FolderContent> folderContentList) {
        // The cast assumes mAdapter was set by setAdapter.
        FolderSectionListAdapter adapter = (FolderSectionListAdapter)mAdapter;
        adapter.addFolderContentList(folderContentList);

        ExpandableListView listView = (ExpandableListView) getAbsListView();
        // Expands again because a merge can add a new section, which would otherwise appear
        // collapsed.
        Common.expandAllChild(listView);
    }
}
