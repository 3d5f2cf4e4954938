/*
 * A dialog lists the conditions a user can pick for one filter category and records the picks in
 * the FilterData passed to newInstance. After the system recreates it, onCreate restores the type,
 * category, library id, title and filter data from saved state. The order of calls matters:
 * onCreateView builds an empty adapter and the selection buttons, onViewCreated sets up the
 * toolbar, and onActivityCreated calls refresh. refresh either builds a fixed list (watch status,
 * resolution, rating, duration, file count) or asks the server through ConnectionManager for any
 * other category. Each list that arrives replaces the adapter and enables the buttons, while
 * setupEmptyView switches between the loading, empty and list views.
 */
package com.zalvono.dsvideo.filter;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.DurationFromTo;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.dsvideo.vos.RatingFromTo;
import com.zalvono.dsvideo.vos.ResolutionFromTo;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import eu.davidea.fastscroller.FastScroller;

import java.util.ArrayList;
import java.util.List;

public class FilterConditionsFragment extends BasicDialogFragment {

    private RecyclerView mRecyclerView;
    private FilterConditionsAdapter mAdapter;
    /**
     * Null until refresh supplies a list, so the first adapter built in setupRecyclerView has no
     * rows.
     */
    private List<FilterData.Condition> mConditions;
    private View mEmptyView;

    private Common.VideoCategory mCategory;
    private Common.VideoType mVideoType;
    private MetadataVo.Metadata mMetadata;
    private String mLibraryId;
    private FilterData mFilterData;
    private String mTitle;
    private LocalBroadcastManager mBroadcastManager;
    private Button mSelectAll;
    private Button mDeSelectAll;


    /**
     * The fields are set directly rather than through fragment arguments, so after recreation they
     * come back only through onSaveInstanceState and the restore in onCreate.
     */
    public static FilterConditionsFragment newInstance(Common.VideoType type, Common.VideoCategory category, String libraryId, String title, FilterData filter) {
        FilterConditionsFragment dialog = new FilterConditionsFragment();
        dialog.mVideoType = type;
        dialog.mCategory = category;
        dialog.mLibraryId = libraryId;
        dialog.mTitle = title;
        dialog.mFilterData = filter;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates takes its fields back from its saved state.
        if (savedInstanceState != null) {
            mVideoType = (Common.VideoType) savedInstanceState.getSerializable("type");
            mCategory = (Common.VideoCategory) savedInstanceState.getSerializable("category");
            mLibraryId = savedInstanceState.getString("library_id");
            mTitle = savedInstanceState.getString("title");
            mFilterData = (FilterData) savedInstanceState.getSerializable("filter_data");
        }
        // Obtained in onCreate so it already exists when onCreateView hands it to the first
        // adapter.
        mBroadcastManager = LocalBroadcastManager.getInstance(getBasicActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; the filter data goes in as a
        // Serializable, which putSerializable requires FilterData to be.
        outState.putSerializable("type", mVideoType);
        outState.putSerializable("category", mCategory);
        outState.putString("library_id", mLibraryId);
        outState.putString("title", mTitle);
        outState.putSerializable("filter_data", mFilterData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter_condition_list, container, false);
        setupRecyclerView(rootView);
        // Select all takes the layout's button with id cancel and deselect all takes the one with
        // id ok; both stay disabled until setupData has a list.
        mSelectAll = (Button) rootView.findViewById(R.id.cancel);
        mDeSelectAll = (Button) rootView.findViewById(R.id.ok);
        mSelectAll.setText(R.string.select_all);
        mSelectAll.setEnabled(false);
        mSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.selectAll();
                }
            }
        });
        mDeSelectAll.setText(R.string.deselect_all);
        mDeSelectAll.setEnabled(false);
        mDeSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.deselectAll();
                }
            }
        });
        // Single-choice filters hide the selection bar, so only multiple-choice filters offer
        // select all and deselect all.
        if (!mFilterData.isMultiple()) {
            rootView.findViewById(R.id.selection_mode_bottom).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh runs here, after onCreateView, so mRecyclerView, mEmptyView and both buttons
        // exist before setupData touches them.
        refresh();
    }

    private void setupRecyclerView(View view) {
        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // mConditions is still null here, so this adapter shows zero rows while data loads;
        // setupData later puts a new adapter in its place.
        mAdapter = new FilterConditionsAdapter(getActivity(), mConditions, mCategory, mFilterData, mBroadcastManager);
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = view.findViewById(R.id.empty_view);
        FastScroller fastScroller = view.findViewById(R.id.fast_scroller);
        mAdapter.setFastScroller(fastScroller);
    }

    private void setupToolbar() {
        setToolbarTitle(mTitle);

        // Reads homeAsUpIndicator from the Theme_DSvideo style; getResourceId falls back to 0 when
        // the attribute is not set, and the TypedArray is recycled once the id has been read.
        int[] attrs = new int[]{android.R.attr.homeAsUpIndicator};
        TypedArray ta = getBasicActivity().obtainStyledAttributes(R.style.Theme_DSvideo, attrs);
        int dialogIconResId = ta.getResourceId(0, 0);
        ta.recycle();

        getToolbar().setNavigationIcon(dialogIconResId);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void refresh() {
        // Passing null shows the loading state, because the adapter has no rows yet and no list
        // was given.
        setupEmptyView(null);
        List<FilterData.Condition> conditions = new ArrayList<>();

        // Categories with fixed choices build their conditions here, and every other category
        // falls to the default branch and is loaded from the server.
        switch (mCategory) {
            case WATCH_STATUS:
                // Each condition pairs a title, which is shown and which FilterData also uses to
                // match a selection, with a value: a keyword in this case and in FILE_COUNT, a
                // range object in the others.
                conditions.add(new FilterData.Condition(getString(R.string.watched), "watched"));
                conditions.add(new FilterData.Condition(getString(R.string.watching), "watching"));
                conditions.add(new FilterData.Condition(getString(R.string.unwatched), "unwatched"));
                setupData(conditions);
                break;
            case RESOLUTION:
                // Adjacent rows share bounds: 720p spans 1024 to 1280 and 576 to 720, and 1080p
                // starts at 1280 and 720. The outer rows pass -1 on the side their label leaves
                // open.
                conditions.add(new FilterData.Condition(getString(R.string.resolution_sd), new ResolutionFromTo(-1, 1024, -1, 576)));
                conditions.add(new FilterData.Condition("720p", new ResolutionFromTo(1024, 1280, 576, 720)));
                conditions.add(new FilterData.Condition("1080p", new ResolutionFromTo(1280, 1920, 720, 1080)));
                // The "{0}" placeholder in the andabove string is replaced with "4k", and the
                // duration rows fill andbelow and andabove the same way.
                conditions.add(new FilterData.Condition(getString(R.string.andabove).replace("{0}", "4k"), new ResolutionFromTo(1920, -1, 1080, -1)));
                setupData(conditions);
                break;
            case RATING:
                // Ratings are split into six bands over a 0 to 100 scale; for example, a rating of
                // 60 falls in 55 to 74, the star_3 row, and the lowest band starts at -1.
                conditions.add(new FilterData.Condition(getString(R.string.star_0), new RatingFromTo(-1, 14)));
                conditions.add(new FilterData.Condition(getString(R.string.star_1), new RatingFromTo(15, 34)));
                conditions.add(new FilterData.Condition(getString(R.string.star_2), new RatingFromTo(35, 54)));
                conditions.add(new FilterData.Condition(getString(R.string.star_3), new RatingFromTo(55, 74)));
                conditions.add(new FilterData.Condition(getString(R.string.star_4), new RatingFromTo(75, 94)));
                conditions.add(new FilterData.Condition(getString(R.string.star_5), new RatingFromTo(95, 100)));

                setupData(conditions);
                break;
            case DUATION:
                // The minutes label is appended to each number, for example "10 ~ 30" plus the
                // unit. Adjacent bands share the endpoints 10, 30, 60 and 120, and the top band
                // passes -1 as its upper bound.
                String unit = getString(R.string.minutes);
                conditions.add(new FilterData.Condition(getString(R.string.andbelow).replace("{0}", "10" + unit), new DurationFromTo(0, 10)));
                conditions.add(new FilterData.Condition("10 ~ 30" + unit, new DurationFromTo(10, 30)));
                conditions.add(new FilterData.Condition("30 ~ 60" + unit, new DurationFromTo(30, 60)));
                conditions.add(new FilterData.Condition("60 ~ 120" + unit, new DurationFromTo(60, 120)));
                conditions.add(new FilterData.Condition(getString(R.string.andabove).replace("{0}", "120" + unit), new DurationFromTo(120, -1)));
                setupData(conditions);
                break;
            case FILE_COUNT:
                conditions.add(new FilterData.Condition(getString(R.string.singlefile), "single"));
                conditions.add(new FilterData.Condition(getString(R.string.multiplefile), "multiple"));
                setupData(conditions);
                break;
            default:
                // Any category not listed above gets its choices from the server.
                loadDataFromDS();
                break;
        }
    }

    private void loadDataFromDS() {
        // Multiple-choice filters use getMetaDataListV2, which also receives the current
        // FilterData; single-choice filters use getMetaByTypeAndCategory with only the type,
        // category and library.
        if (mFilterData.isMultiple()) {
            ConnectionManager.getMetaDataListV2(mVideoType, mCategory, mLibraryId, mFilterData, new ConnectionManager.MetadataListener() {
                @Override
                public void onGetMetadata(MetadataVo res) {
                    mMetadata = res.getMetadata();
                    List<FilterData.Condition> conditions = new ArrayList<FilterData.Condition>();
                    for (IdNamePair pair : mMetadata.getMetadatas()) {
                        // Each id/name pair becomes a condition through
                        // Common.createConditionByIdNamePair, which is also given the multiple
                        // flag.
                        conditions.add(Common.createConditionByIdNamePair(mFilterData.isMultiple(), pair));
                    }
                    setupData(conditions);
                }

                @Override
                public void onGetError(int errorId) {
                    // A failed request passes an empty list, so the empty message shows instead of
                    // the loading indicator, and the buttons stay disabled.
                    setupEmptyView(new ArrayList<FilterData.Condition>());
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    setupEmptyView(new ArrayList<FilterData.Condition>());
                }
            });
        } else {
            ConnectionManager.getMetaByTypeAndCategory(mVideoType, mCategory, mLibraryId, new ConnectionManager.MetadataListener() {
                @Override
                public void onGetMetadata(MetadataVo res) {
                    mMetadata = res.getMetadata();
                    List<FilterData.Condition> conditions = new ArrayList<FilterData.Condition>();
                    for (IdNamePair pair : mMetadata.getMetadatas()) {
                        conditions.add(Common.createConditionByIdNamePair(mFilterData.isMultiple(), pair));
                    }
                    setupData(conditions);
                }

                @Override
                public void onGetError(int errorId) {
                    setupEmptyView(new ArrayList<FilterData.Condition>());
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    setupEmptyView(new ArrayList<FilterData.Condition>());
                }
            });
        }
    }

    private void setupData(List<FilterData.Condition> conditions) {
        // The adapter keeps the list given to its constructor, so a new list needs a new adapter.
        mConditions = conditions;
        mAdapter = new FilterConditionsAdapter(getActivity(), mConditions, mCategory, mFilterData, mBroadcastManager);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setAdapter(mAdapter);
        setupEmptyView(mConditions);
        // The buttons are enabled once any list arrives, including an empty one from the server.
        mSelectAll.setEnabled(true);
        mDeSelectAll.setEnabled(true);
    }

    /**
     * There are three outcomes: if the adapter has rows the view is hidden; if an empty list is
     * given the empty message shows; otherwise, for a null list or a non-empty list with an empty
     * adapter, the loading indicator shows.
     */
    private void setupEmptyView(List<FilterData.Condition> conditions) {
        if (mEmptyView != null) {
            if (mAdapter != null && mAdapter.getItemCount() != 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                // empty data
                if (conditions != null && conditions.size() == 0) {
                    mEmptyView.findViewById(R.id.loading).setVisibility(View.GONE);
                    mEmptyView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else { // loading data
                    mEmptyView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty).setVisibility(View.GONE);
                }
            }
        }
    }


}
