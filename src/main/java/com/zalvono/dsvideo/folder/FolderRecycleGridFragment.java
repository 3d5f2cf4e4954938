/*
 * Shows a folder's content in a RecyclerView grid backed by FolderRecyclerViewAdapter, with the
 * fragment itself registered as the item click listener. onCreate binds the library and a loader
 * for the folder. onCreateView wires the recycler, loading and error views into
 * FolderContentRecyclerFragment. setAdapter installs a GridLayoutManager whose span count and
 * per-item span sizes are set by setSpanCount. On a configuration change the span setup is redone
 * and every item is rebound.
 */
package com.zalvono.dsvideo.folder;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.loader.FolderContentLoader;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class FolderRecycleGridFragment extends FolderContentRecyclerFragment {

    public FolderRecycleGridFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FolderRecycleGridFragment.
     */
    public static FolderRecycleGridFragment newInstance(LibraryListVo.Library library, String folderId, Parcelable listViewState, FolderContentRecyclerFragment.OnFolderChangeListener onFolderChangeListener) {
        // Arguments use the same keys as FolderGridFragment, though onCreate here reads only the
        // library and the folder id.
        FolderRecycleGridFragment fragment = new FolderRecycleGridFragment();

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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        final RecyclerView mainView = (RecyclerView) view.findViewById(R.id.recycler_view);
        setRecyclerView(mainView);

        final int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.recycler_grid_spacing);
        // Spacing between items is applied by SpacesItemDecoration, using the
        // recycler_grid_spacing dimension in pixels.
        mainView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        setRecyclerView(mainView);
        setMainView(mainView);
        setLoadingView(view.findViewById(R.id.loading));
        setErrorView(view.findViewById(R.id.empty));

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The recycler is null until the view has been created. After the spans are recomputed,
        // all items are rebound so they fit the new layout.
        if (getRecyclerView() != null) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) getRecyclerView().getLayoutManager();
            setSpanCount(gridLayoutManager);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter() {
        mAdapter = new FolderRecyclerViewAdapter(getActivity(), getLibrary().getVideoType());

        final int spanCount = Common.getGridSpanCount(Common.VideoType.FOLDER);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // The span count given to the constructor is replaced right away by setSpanCount, which
        // also installs the span size lookup.
        setSpanCount(mLayoutManager);

        mAdapter.setOnRecyclerViewItemClickListener(this);

        getRecyclerView().setLayoutManager(mLayoutManager);
        getRecyclerView().setAdapter(mAdapter);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not alter
        // the recycler's own size.
        getRecyclerView().setHasFixedSize(true);

        // The list is handed over last, after the layout manager and the adapter are attached.
        mAdapter.setFolderContentList(mFolderContentList);
    }

    private void setSpanCount(GridLayoutManager layoutManager) {
        final int spanCount = Common.getGridSpanCount(Common.VideoType.HOME_VIDEO);
        layoutManager.setSpanCount(spanCount);
        // A new lookup is created on each call because it captures this call's spanCount. With a
        // span count of 4, a type 0 item takes all 4 columns and starts a new row, while type 2
        // items sit four to a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 0 fills the whole row, view type 2 takes one cell
                switch (mAdapter.getItemViewType(position)) {
                    case 2:
                        return 1;
                    case 0:
                        return spanCount;
                }
                return 0;
            }
        });
    }
}
