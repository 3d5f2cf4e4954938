/*
 * Shows one library folder's content through FolderSectionGridAdapter in an ExpandableListView
 * whose headers do not toggle. newInstance puts the library, folder id and saved list state in the
 * arguments. onCreate reads them back to set the library, create a FolderContentLoader for that
 * folder and keep the list state, and onCreateView registers the list with the superclass.
 * setAdapter then builds the adapter from the loaded content, attaches it and calls
 * Common.expandAllChild on the list.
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

public class FolderSectionGridFragment extends FolderContentListFragment {


    public static FolderSectionGridFragment newInstance(LibraryListVo.Library library, String folderId, Parcelable listViewState, OnFolderChangeListener listener) {

        FolderSectionGridFragment fragment = new FolderSectionGridFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        args.putString("folder_id", folderId);
        args.putParcelable("listview_state", listViewState);

        // The listener is stored straight in the field; only the library, folder id and list state
        // go into the arguments.
        fragment.mListener = listener;
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getBundle();
        LibraryListVo.Library library = (LibraryListVo.Library)args.getSerializable("library");
        String folderId = args.getString("folder_id");

        setLibrary(library);
        // The loader is bound to this library and folder for the life of the fragment.
        mFCListDownloader = new FolderContentLoader(library,folderId);

        mListViewState = args.getParcelable("listview_state");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_folder_section_grid, container, false);
        ExpandableListView expandableListView = (ExpandableListView)v.findViewById(R.id.list);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true consumes every header tap, so ExpandableListView's default expand
                // or collapse never runs.
                return true;
            }
        });
        expandableListView.setGroupIndicator(null);
        expandableListView.setEmptyView(v.findViewById(R.id.empty_view));

        // setAdapter later reads this list back through getAbsListView, so onCreateView must run
        // before setAdapter.
        setAbsListView(expandableListView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setAdapter() {
        FolderSectionGridAdapter adapter = new FolderSectionGridAdapter(getActivity(), getLibrary().getVideoType());
        // This fragment is the folder-click listener, so taps in any section grid reach it.
        adapter.setOnFolderItemClickListener(this);
        mAdapter = adapter;
        // The content is set before the adapter is attached, so the list's first layout already
        // has its sections.
        mAdapter.setFolderContentList(mFolderContentList);
         final ExpandableListView expandableListView = (ExpandableListView)getAbsListView();
        expandableListView.setAdapter(adapter);

        // Runs after the adapter is attached, so it works on the groups the new adapter reports.
        Common.expandAllChild(expandableListView);
    }
}
