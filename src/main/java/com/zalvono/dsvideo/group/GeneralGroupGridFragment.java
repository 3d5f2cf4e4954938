/*
 * Grid form of the group fragment: it inflates a GridView sized from the collection image width
 * and shows groups through GroupGridAdapter. It treats any cell in the last grid row as the end of
 * the data, so load more can start from whichever column is selected. The column width is set from
 * the container width at inflation and set again whenever the configuration changes.
 */
package com.zalvono.dsvideo.group;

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

public class GeneralGroupGridFragment extends GeneralGroupFragment {

    /**
     * @param listener The CallBacks.
     * @return A new instance of fragment.
     */
    public static GeneralGroupGridFragment newInstance(CallBacks listener, int apiType, Parcelable listViewState) {
        GeneralGroupGridFragment fragment = new GeneralGroupGridFragment();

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
        View root = inflater.inflate(R.layout.fragment_collection_grid, container, false);
        GridView gridView = (GridView) root.findViewById(R.id.gridview);
        // The container width is read at inflation time so the columns are sized before the grid
        // is first laid out.
        gridView.setColumnWidth(Common.getGridImageSize(Common.VideoType.COLLECTION, container.getWidth()).getWidth());
        mListView = gridView;

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the width for the new configuration; the grid is null until onCreateView has
        // run, which is why it is checked.
        Common.Size size = Common.getGridImageSize(Common.VideoType.COLLECTION);
        GridView gridView = (GridView) mListView;
        if (gridView != null) {
            gridView.setColumnWidth(size.getWidth());
        }
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new GroupGridAdapter(Common.VideoType.TV_RECORD, getActivity(), mGroupList);

    }

    @Override
    protected boolean isLastRow(int position) {
        // The real column count comes from the grid, since it can change with screen width.
        int numColumns = ((GridView) mListView).getNumColumns();
        // Rounded-up division: 10 groups in 3 columns gives rowCount 4, so only position 9 counts as
        // last. With 2 groups in 3 columns, rowCount is 1 and every position counts as last.
        int rowCount = (mGroupList.size() + numColumns - 1) / numColumns;
        return position/numColumns >= rowCount - 1;
    }
}
