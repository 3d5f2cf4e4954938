/*
 * Shows a dialog listing the filter categories that apply to the current video type, each row
 * showing the condition titles currently chosen in a shared FilterData. Tapping a row opens
 * FilterConditionsFragment on that same FilterData object; when a FILTER_CHANGE local broadcast
 * arrives while this dialog is resumed, the rows are redrawn and REFRESH_VIDEO_LIST is broadcast
 * so the video list reloads. Reset clears all conditions and sends the same refresh broadcast. The
 * FilterData is saved to and restored from instance state under "filter_data".
 */
package com.zalvono.dsvideo.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "FilterFragment";

    private String mLibraryId;
    private Common.VideoType mVideoType;
    private ListView mListView;
    private Button mReset;
    private Button mOk;
    private FilterData mFilterData;
    private FilterListAdapter mAdapter;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Stays false when the API version lookup throws, which hides the certificate row.
     */
    private boolean mHasCertificateFilter;

    /**
     * The FilterData instance is kept as given, not copied into the arguments. The same object is
     * then passed on to FilterConditionsFragment, so edits made there are read back here. A dialog
     * that the system recreates takes it back from its saved state.
     */
    public static FilterFragment newInstance(Bundle args, FilterData filterData) {
        FilterFragment frag = new FilterFragment();
        frag.setArguments(args);
        frag.mFilterData = filterData;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Key must match the one written in onSaveInstanceState.
            mFilterData = (FilterData) savedInstanceState.getSerializable("filter_data");
        }
        // library_id is only passed on to FilterConditionsFragment; type decides which rows the
        // adapter builds.
        mLibraryId = getArguments().getString("library_id");
        mVideoType = Common.getType(getArguments().getString("type"));
        mBroadcastManager = LocalBroadcastManager.getInstance(getBasicActivity());
        try {
            // Set here because FilterListAdapter, created in onCreateView, reads it once while
            // building its rows; an API version of 3 or more adds the certificate row.
            mHasCertificateFilter = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie") >= 3;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filter_data", mFilterData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);

        mListView = (ListView) view.findViewById(R.id.list);
        // The layout's cancel button is relabelled and reused as reset.
        mReset = (Button) view.findViewById(R.id.cancel);
        mOk = (Button) view.findViewById(R.id.ok);

        mReset.setText(R.string.reset);
        mAdapter = new FilterListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // OK applies nothing itself; it only closes the dialog.
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyword is kept; redrawing makes every row show "--" before the video list
                // is told to reload.
                mFilterData.resetFilters();
                mAdapter.notifyDataSetChanged();
                Intent i = new Intent("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
                mBroadcastManager.sendBroadcast(i);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so FILTER_CHANGE broadcasts sent while the
        // dialog is paused are not received.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalvono.dsvideo.FILTER_CHANGE"));
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    final private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws so getView rereads the titles from FilterData, then forwards a refresh to
            // the video list.
            mAdapter.notifyDataSetChanged();
            Intent i = new Intent("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
            mBroadcastManager.sendBroadcast(i);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked row's label is passed on as the title argument of the conditions dialog.
        FilterListAdapter.FilterItem filterItem = (FilterListAdapter.FilterItem) adapterView.getAdapter().getItem(i);
        Common.VideoCategory category = filterItem.getCategory();
        String title = filterItem.getName();

        // Passes the same FilterData instance, so edits made in the conditions dialog show up here
        // on the next redraw.
        FilterConditionsFragment.newInstance(mVideoType, category, mLibraryId, title, mFilterData).show(getFragmentManager(), null);
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.filter);
    }

    public class FilterListAdapter extends BaseAdapter {

        private final List<FilterItem> mItems;

        /**
         * TV recordings get date, channel and program rows; other types get year, director,
         * writer, actor, genre and, when enabled, certificate and rating. The last five rows are
         * added for every type. Rows are built once, so flags changed later do not alter them.
         */
        public FilterListAdapter() {
            mItems = new ArrayList<>();
            if (mVideoType == Common.VideoType.TV_RECORD) {
                mItems.add(new FilterItem(getString(R.string.category_by_date), Common.VideoCategory.DATE));
                mItems.add(new FilterItem(getString(R.string.category_by_channel), Common.VideoCategory.CHANNELNAME));
                mItems.add(new FilterItem(getString(R.string.category_by_program), Common.VideoCategory.TITLE));
            } else {
                mItems.add(new FilterItem(getString(R.string.category_by_year), Common.VideoCategory.YEAR));
                mItems.add(new FilterItem(getString(R.string.title_director), Common.VideoCategory.DIRECTOR));
                mItems.add(new FilterItem(getString(R.string.title_writer), Common.VideoCategory.WRITER));
                mItems.add(new FilterItem(getString(R.string.category_by_actor), Common.VideoCategory.ACTOR));
                mItems.add(new FilterItem(getString(R.string.category_by_genre), Common.VideoCategory.GENRE));
                if (mHasCertificateFilter) {
                    mItems.add(new FilterItem(getString(R.string.category_by_classification), Common.VideoCategory.CERTIFICATE));
                }
                if (Utils.isSupportEditRating()) {
                    mItems.add(new FilterItem(getString(R.string.rating), Common.VideoCategory.RATING));
                }
            }

            mItems.add(new FilterItem(getString(R.string.resolution), Common.VideoCategory.RESOLUTION));
            mItems.add(new FilterItem(getString(R.string.watch_status), Common.VideoCategory.WATCH_STATUS));
            mItems.add(new FilterItem(getString(R.string.file_count), Common.VideoCategory.FILE_COUNT));
            mItems.add(new FilterItem(getString(R.string.container), Common.VideoCategory.CONTAINER));
            mItems.add(new FilterItem(getString(R.string.duration), Common.VideoCategory.DUATION));
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems != null ? mItems.get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getTitle(int position) {
            return mItems.get(position).getName();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given; otherwise the recycled view is
            // refilled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getBasicActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.filter_list_item, parent, false);
            }

            FilterItem item = mItems.get(position);

            TextView titleView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            TextView contentView = (TextView) convertView.findViewById(R.id.content);
            titleView.setText(item.getName());

            // Read on every bind, so notifyDataSetChanged is enough to show new selections; an
            // empty selection shows "--".
            String condition = mFilterData.getTitleString(item.getCategory());
            contentView.setText(TextUtils.isEmpty(condition) ? "--" : condition);

            return convertView;
        }

        public class FilterItem {

            String name;
            Common.VideoCategory category;

            public FilterItem(String name, Common.VideoCategory category) {
                this.name = name;
                this.category = category;
            }

            public String getName() {
                return name;
            }

            public Common.VideoCategory getCategory() {
                return category;
            }
        }
    }
}
