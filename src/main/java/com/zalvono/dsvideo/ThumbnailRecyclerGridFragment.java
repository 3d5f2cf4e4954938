/*
 * Shows a library's videos in a RecyclerView laid out as a two-column grid in which some items
 * span the whole row. newInstance stores the library, loader type, filter flag, collection id,
 * smart-collection flag and query as fragment arguments, and onCreate reads them back and builds
 * the loader. onCreateView registers the recycler view, a loading view and an empty view with the
 * base class. setAdapter builds the adapter, a span lookup keyed on view type, spacing between
 * items and click routing to this fragment, then hands mVideoList to the adapter.
 */
package com.zalvono.dsvideo;

import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.main.folder.SpacesItemDecoration;
import com.zalvono.dsvideo.loader.VideoLoaderFactory;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class ThumbnailRecyclerGridFragment extends VideoRecyclerFragment {
    /**
     * The values go into the arguments Bundle so they survive the framework recreating the
     * fragment; the library must be Serializable.
     */
    public static ThumbnailRecyclerGridFragment newInstance(final LibraryListVo.Library library,
                                                            final String loader_type,
                                                            final boolean has_filter,
                                                            final String collectionId,
                                                            final boolean isSmart,
                                                            final String query) {
        final ThumbnailRecyclerGridFragment fragment = new ThumbnailRecyclerGridFragment();

        final Bundle b = new Bundle();

        b.putSerializable("library", library);
        b.putString("loader_type", loader_type);
        b.putBoolean("has_filter", has_filter);
        b.putString("collection_id", collectionId);
        b.putBoolean("is_smart", isSmart);
        b.putString("query", query);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys must match newInstance; missing booleans read as false and missing strings as
        // null.
        Bundle b = getBundle();
        final LibraryListVo.Library library = (LibraryListVo.Library) b.getSerializable("library");
        final String loader_type = b.getString("loader_type");
        final String query = b.getString("query");
        mCollectionId = b.getString("collection_id");
        mIsSmartCollection = b.getBoolean("is_smart");
        mHasFilter = b.getBoolean("has_filter");
        mVideoListLoader = VideoLoaderFactory.getLoaderByType(loader_type, library, mCollectionId, query);
        setLibrary(library);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The recycler view is registered both as the recycler and as the main view, with the
        // loading and empty views registered separately.
        setRecyclerView(recyclerView);
        setMainView(recyclerView);
        setLoadingView(view.findViewById(R.id.loading));
        setErrorView(view.findViewById(R.id.empty));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void setAdapter() {
        final VideoRecyclerViewAdapter adapter = new VideoRecyclerViewAdapter(getActivity(), getLibrary().getVideoType());

        // The grid has two spans per row; each item's share of a row comes from the lookup below.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);


        // view type 0 spans the whole row, view type 1 takes a single column
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With items of view types 0, 1, 1, 1, the first fills a row on its own, the next
                // two share a row, and the last sits alone in the left half of the following row.
                switch(adapter.getItemViewType(position)){
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    default:
                        return 0;
                }
            }
        });
        // Item clicks from the adapter are delivered to this fragment.
        adapter.setOnRecyclerViewItemClickListener(this);
        getRecyclerView().setLayoutManager(layoutManager);
        getRecyclerView().setAdapter(adapter);
        // This tells the RecyclerView that changes in the adapter's content do not change the
        // RecyclerView's own size.
        getRecyclerView().setHasFixedSize(true);
        // The spacing is read as whole pixels from a dimension resource, so it scales with screen
        // density.
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.thumbnail_grid_spacing);
        getRecyclerView().addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        // The adapter is stored in the inherited field, and the list is passed to it after it is
        // attached to the recycler view.
        mAdapter = adapter;
        mAdapter.setVideoList(mVideoList);
    }


}
