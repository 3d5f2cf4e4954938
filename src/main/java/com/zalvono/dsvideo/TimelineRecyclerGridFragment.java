/*
 * Grid variant of the timeline: it reads the library from its arguments and builds the loader in
 * onCreate. In onCreateView it inflates a spaced recycler along with the loading and empty views,
 * and setAdapter installs a grid layout. A span-size lookup makes each header row fill the full
 * width, so every date group starts on a fresh grid row. The lookup is rebuilt whenever the
 * configuration changes.
 */
package com.zalvono.dsvideo;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.main.folder.SpacesItemDecoration;
import com.zalvono.dsvideo.loader.TimelineVideoLoader;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

public class TimelineRecyclerGridFragment extends TimelineRecyclerFragment {

    /**
     * The library travels as a serializable fragment argument under "library", so it is available
     * again when the fragment is recreated.
     */
    public static TimelineRecyclerGridFragment newInstance(LibraryListVo.Library library) {
        TimelineRecyclerGridFragment f = new TimelineRecyclerGridFragment();
        Bundle b = new Bundle();
        b.putSerializable("library", library);
        f.setArguments(b);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryListVo.Library library = (LibraryListVo.Library) getBundle().getSerializable("library");
        setLibrary(library);
        mDataLoader = new TimelineVideoLoader(library);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        RecyclerView recycerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // getDimensionPixelSize returns the spacing already converted to whole pixels.
        int spacingDp = getResources().getDimensionPixelSize(R.dimen.recycler_grid_spacing);
        recycerView.addItemDecoration(new SpacesItemDecoration(spacingDp));

        setRecyclerView(recycerView);
        setMainView(recycerView);
        setLoadingView(view.findViewById(R.id.loading));
        setErrorView(view.findViewById(R.id.empty));

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count can differ after a configuration change such as rotation, so the span
        // count and lookup are reset and every row is rebound.
        if(getRecyclerView()!=null)
        {
            setSpanCount((GridLayoutManager) getRecyclerView().getLayoutManager());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(){
        // Poster sizes follow the library's video type, while the column count always comes from
        // the home video setting.
        mAdapter = new TimelineRecyclerViewAdapter(getActivity(), getLibrary().getVideoType());
        int spanCount = Common.getGridSpanCount(Common.VideoType.HOME_VIDEO);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        setSpanCount(gridLayoutManager);
        mAdapter.setOnRecyclerViewItemClickListener(this);
        getRecyclerView().setLayoutManager(gridLayoutManager);
        getRecyclerView().setAdapter(mAdapter);
        getRecyclerView().setHasFixedSize(true);

        // Hands over any items that were loaded before the adapter existed.
        mAdapter.setTimelineItems(mTimelineItems);
    }

    private void setSpanCount(GridLayoutManager gridLayoutManager) {
        final int spanCount = Common.getGridSpanCount(Common.VideoType.HOME_VIDEO);

        gridLayoutManager.setSpanCount(spanCount);

        // Example with 4 columns: a header returns 4 and takes a whole row, and each video returns
        // 1, so a group of 6 videos fills one row and two cells of the next. The lookup reads
        // mAdapter at layout time, so the adapter must be set first.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mAdapter.getItemViewType(position)) {
                    case TimelineRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return spanCount;
                    case TimelineRecyclerViewAdapter.VIEW_TYPE_VIDEO:
                        return 1;
                }

                // unknown type
                return 0;
            }
        });
    }

}
