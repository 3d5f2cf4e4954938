/*
 * Shows a folder's content in a GridView, handing its arguments, loader and grid to
 * FolderContentListFragment and plugging in a FolderGridAdapter.
 */
package com.zalvono.dsvideo.folder;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class FolderGridFragment extends FolderContentListFragment {

    /**
     * Library, folder id and saved list state go into the arguments under the keys that onCreate
     * reads back; the listener is set directly on the instance instead.
     */
    public static FolderGridFragment newInstance(LibraryListVo.Library library, String folderId, Parcelable listViewState, FolderContentListFragment.OnFolderChangeListener onFolderChangeListener) {
        FolderGridFragment fragment = new FolderGridFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("library", library);
        bundle.putString("folder_id", folderId);
        bundle.putParcelable("listview_state", listViewState);
        fragment.mListener = onFolderChangeListener;

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getBundle();
        LibraryListVo.Library library = (LibraryListVo.Library) bundle.getSerializable("library");
        String folderId = bundle.getString("folder_id");

        setLibrary(library);
        mFCListDownloader = new FolderContentLoader(library, folderId);
        // The saved list state is kept in mListViewState and is null when none was passed to
        // newInstance.
        mListViewState = bundle.getParcelable("listview_state");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_grid, container, false);

        GridView listView = (GridView) view.findViewById(R.id.grid);
        View emptyView = view.findViewById(R.id.empty_view);
        // With an empty view set, the grid hides itself and shows empty_view whenever the adapter
        // has no items.
        listView.setEmptyView(emptyView);
        setAbsListView(listView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setAdapter() {
        // The adapter is given the library's video type, so TV show items are handled as episodes
        // when cells are bound.
        FolderGridAdapter adapter = new FolderGridAdapter(getActivity(), getLibrary().getVideoType(), mFolderContentList);
        mAdapter = adapter;
        mAdapter.setFolderContentList(mFolderContentList);

        //set column width to GridView
        GridView gridView = (GridView) getAbsListView();

        // Column width comes from the folder grid image size computed with a width of 0, not from
        // the grid's measured width.
        Common.Size size = Common.getGridImageSize(Common.VideoType.FOLDER, 0);
        gridView.setColumnWidth(size.getWidth());
        gridView.setAdapter(adapter);
    }
}
