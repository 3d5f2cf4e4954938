/*
 * Builds an Android TV filter screen as two leanback guided steps that share one FilterData
 * object, taken from the library held by the FilterShareData singleton. The root step lists one
 * action per filter category, and each action's description summarizes that category's current
 * selection. Clicking a category pushes a content step with one checkbox per condition, plus a
 * header row that selects or clears them all. Each toggle writes to FilterData immediately, and
 * the root step rereads FilterData in onResume, so the descriptions are current when the user
 * comes back. Conditions are built locally for fixed ranges and fetched from the server for
 * metadata categories.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.data.FilterShareData;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.leanback.widget.CustomCheckableImageView;
import com.zalvono.dsvideo.model.FilterData;
import com.zalvono.dsvideo.model.vo.DurationFromTo;
import com.zalvono.dsvideo.model.vo.MetadataV2Vo;
import com.zalvono.dsvideo.model.vo.RatingFromTo;
import com.zalvono.dsvideo.model.vo.ResolutionFromTo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.widget.CustomGuidedActionsStylist;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the guided-step flow in the activity's content view, starting with the category list.
 */
public class FilterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root step is added only on a fresh start, because after recreation the fragment
        // manager restores the step itself, and adding it again would stack a second root.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new FilterTypesFragment(), android.R.id.content);
        }
    }

    /**
     * Root step. Its actions are the filter categories, and its layout adds ok and reset views
     * beside the action list.
     */
    public static class FilterTypesFragment extends GuidedStepSupportFragment {

        /**
         * Built by onCreateActions. Each action's id is an index into this list, so the list order
         * and the action ids must stay in step.
         */
        private List<FilterItem> mItems;

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            // Supplies a layout, fragment_filter_types, that also contains the ok and reset views
            // wired below.
            return new GuidedActionsStylist() {
                @Override
                public int onProvideLayoutId() {
                    return R.layout.fragment_filter_types;
                }

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container) {
                    final View root = super.onCreateView(inflater, container);

                    // The grid is made focusable, in touch mode as well, so the requestFocus call
                    // in onResume can land on it.
                    getActionsGridView().setFocusable(true);
                    getActionsGridView().setFocusableInTouchMode(true);

                    root.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // No extras are put on this intent; the selections made here stay in
                            // the shared FilterData instead.
                            Intent intent = new Intent(getActivity(), FilterVideosActivity.class);
                            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle();
                            startActivity(intent, bundle);

                        }
                    });

                    root.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // After the shared filter data is reset, updateActions rereads each
                            // category so the descriptions reflect the reset.
                            FilterShareData.getInstance().getLibrary().getFilterData().resetFilters();
                            FilterTypesFragment.this.updateActions();
                        }
                    });
                    return root;
                }
            };
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String filter = getString(R.string.filter);
            Drawable badgeIcon = getActivity().getDrawable(R.drawable.icon_default_filter);
            // The guidance shows the localized filter title with an empty description and
            // breadcrumb.
            return new GuidanceStylist.Guidance(filter, "", "", badgeIcon);
        }

        /**
         * Picks the categories by library video type. "tv_record" gets date, channel and program.
         * Any other type gets year, director, writer, actor and genre, plus certificate and rating
         * when Utils reports support for them. Five common categories are then appended. For
         * example, a tv_record library yields 3 + 5 = 8 items, and a library of another type with
         * both optional categories supported yields 7 + 5 = 12.
         */
        private List<FilterItem> createItems() {
            String videoType = FilterShareData.getInstance().getLibrary().getVideoType();
            List<FilterItem> types = new ArrayList<>();
            // The type keys given here are passed unchanged to FilterData and to
            // FilterContentFragment, which switches on them.
            if ("tv_record".equals(videoType)) {
                types.add(new FilterItem(getString(R.string.filter_by_date), "date"));
                types.add(new FilterItem(getString(R.string.filter_by_channel), "channel_name"));
                types.add(new FilterItem(getString(R.string.filter_by_program), "title"));

            } else {
                types.add(new FilterItem(getString(R.string.filter_by_year), "year"));
                types.add(new FilterItem(getString(R.string.filter_by_director), "director"));
                types.add(new FilterItem(getString(R.string.filter_by_writer), "writer"));
                types.add(new FilterItem(getString(R.string.filter_by_actor), "actor"));
                types.add(new FilterItem(getString(R.string.filter_by_genre), "genre"));
                if (Utils.supportCertificateFilter()) {
                    types.add(new FilterItem(getString(R.string.filter_by_classify), "certificate"));
                }
                if (Utils.supportEditRating()) {
                    types.add(new FilterItem(getString(R.string.filter_by_rating), "rating"));
                }
            }
            types.add(new FilterItem(getString(R.string.fileinfo_resolution), "resolution"));
            types.add(new FilterItem(getString(R.string.filter_by_watchstatus), "watchedstatus"));
            types.add(new FilterItem(getString(R.string.filter_by_filecount), "filecount"));
            types.add(new FilterItem(getString(R.string.fileinfo_container), "container"));
            types.add(new FilterItem(getString(R.string.fileinfo_duration), "duration"));
            return types;
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Set up options
            mItems = createItems();
            // Action id i is the index of the item in mItems, and onGuidedActionClicked and
            // updateActions cast it back.
            for (int i = 0, size = mItems.size(); i < size; ++i) {
                final FilterItem item = mItems.get(i);
                // The initial description comes from getValueString, while updateActions later
                // uses getTitleString.
                String value = FilterShareData.getInstance().getLibrary().getFilterData().getValueString(item.getFilterType());
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(i)
                        .title(item.getName())
                        .description(value)
                        .multilineDescription(true)
                        .build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            // Turns the action id back into an item and pushes a content step for it, carrying the
            // display name and the category key.
            final FilterTypesFragment.FilterItem item = mItems.get((int) action.getId());
            GuidedStepSupportFragment.add(fm, FilterContentFragment.newInstance(item.getName(), item.getFilterType()));
        }

        @Override
        public void onResume() {
            super.onResume();
            // onResume also runs when the user returns from a content step, so refocusing the grid
            // and rewriting the descriptions here shows selections made there.
            getGuidedActionsStylist().getActionsGridView().requestFocus();
            updateActions();
        }

        /**
         * Rewrites every action's description from the shared filter data, using the action id to
         * find its category.
         */
        private void updateActions() {
            List<GuidedAction> actions = getActions();
            for (GuidedAction action: actions) {
                FilterItem item = mItems.get((int)action.getId());
                String moreDetailInfo = FilterShareData.getInstance().getLibrary().getFilterData().getTitleString(item.getFilterType());
                action.setDescription(moreDetailInfo);
            }
            // The actions are the same objects, so each is rebound for its new description to show.
            for (int i = 0; i < actions.size(); i++) {
                notifyActionChanged(i);
            }
        }

        @Override
        public boolean isFocusOutStartAllowed() {
            // Returning true lets focus leave the action list at its start edge.
            return true;
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_DSvideo_Leanback_GuidedStep_Filter;
        }


        /**
         * Pairs a displayed category name with the key FilterData uses. It is an inner class, so
         * each instance holds a reference to its fragment.
         */
        public class FilterItem {
            String name;
            String type;

            public FilterItem(String name, String type) {
                this.name = name;
                this.type = type;
            }

            public String getName() {
                return name;
            }

            public String getFilterType() {
                return type;
            }
        }

    }

    /**
     * Content step for one category. It shows a header row acting as "select all", followed by one
     * checkbox action per condition, and every change is written straight into the shared
     * FilterData.
     */
    public static class FilterContentFragment extends GuidedStepSupportFragment {
        /**
         * Argument keys used by newInstance and read back in onCreate.
         */
        private static final String TITLE = "title";
        private static final String FILTER_TYPE = "filter_type";
        /**
         * The in-flight metadata request. It is aborted before a new one replaces it and when the
         * fragment is destroyed.
         */
        private NetworkTask<Void, Void, MetadataV2Vo> mContentTask;
        /**
         * Conditions currently shown, indexed by action id. It stays null until setUpActions first
         * runs, which updateSelectAllStatus, selectedAll and unSelectedAll check for.
         */
        private List<FilterData.Condition> mConditions;
        private FilterData mFilterData;
        private String mFilterType;
        private String mTitle;
        /**
         * Kept for switching between the loading, empty and main views, and for reaching the
         * header checkmark.
         */
        private CustomGuidedActionsStylist mGuidedActionsStylist;
        private CustomCheckableImageView mSelectedAllImage;

        public static FilterContentFragment newInstance(String title, String type) {
            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(FILTER_TYPE, type);

            FilterContentFragment fragment = new FilterContentFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The data, type and title are set here, before the view callbacks that read them:
            // onCreateGuidance and the header row use mTitle, and refresh uses mFilterType.
            mFilterData = FilterShareData.getInstance().getLibrary().getFilterData();
            mFilterType = getArguments().getString(FILTER_TYPE);
            mTitle = getArguments().getString(TITLE);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // refresh runs once the views exist, since it starts by showing the stylist's loading
            // view.
            refresh();
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            // Adds a header row, taken from fragment_filter_contents, that reuses the guided
            // action item ids. Clicking it toggles every condition at once.
            mGuidedActionsStylist = new CustomGuidedActionsStylist() {
                @Override
                public int onProvideItemLayoutId() {
                    return R.layout.guidedactions_item;
                }

                @Override
                public int onProvideLayoutId() {
                    return R.layout.fragment_filter_contents;
                }

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container) {
                    final View root = super.onCreateView(inflater, container);

                    getActionsGridView().setFocusable(true);
                    getActionsGridView().setFocusableInTouchMode(true);

                    getActionsGridView().requestFocus();

                    View actionItemView = root.findViewById(R.id.guidedactions_item_root);
                    TextView actionTitle = (TextView) root.findViewById(R.id.guidedactions_item_title);
                    mSelectedAllImage = (CustomCheckableImageView) root.findViewById(R.id.guidedactions_item_checkmark);

                    Drawable indicator = null;
                    TypedValue typedValue = new TypedValue();
                    // Uses the theme's multiple-choice indicator as the header checkmark. If the
                    // attribute doesn't resolve, the indicator stays null and the image gets no
                    // drawable.
                    if (getActivity().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true)) {
                        indicator = ContextCompat.getDrawable(getActivity(), typedValue.resourceId);
                    }
                    mSelectedAllImage.setImageDrawable(indicator);
                    mSelectedAllImage.setVisibility(View.VISIBLE);
                    // At this point mConditions is usually still null, so this returns early;
                    // setUpActions sets the real state once conditions exist.
                    updateSelectAllStatus();
                    actionTitle.setVisibility(View.VISIBLE);
                    actionTitle.setText(mTitle);
                    actionItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mSelectedAllImage.isChecked()) {
                                // Mean all items are selected, so unSelectedAll
                                unSelectedAll();
                            } else {
                                // Mean not all items are selected, so selectedAll
                                selectedAll();
                            }
                        }
                    });
                    return root;
                }
            };
            return mGuidedActionsStylist;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String filter = mTitle;
            Drawable badgeIcon = getActivity().getDrawable(R.drawable.icon_default_filter);
            return new GuidanceStylist.Guidance(filter, "", "", badgeIcon);
        }


        private void refresh() {
            // The loading view stays until setUpActions runs. For server-backed types, a failed
            // request replaces it with the empty view instead.
            mGuidedActionsStylist.showLoadingView();
            List<FilterData.Condition> conditions = new ArrayList<>();
            // duration, filecount, rating, resolution and watchedstatus have fixed condition lists
            // built here. Any other key, such as year, genre or channel_name, is fetched from the
            // server.
            switch (mFilterType) {
                case "duration":
                    final String minuteString = getString(R.string.minutes);
                    // The "{0}" placeholder in the andbelow string is replaced with, for example,
                    // "10" plus the minutes word. The values -1 and 120 pair with the open-ended
                    // "and above" label in the last duration entry.
                    conditions.add(new FilterData.Condition(getString(R.string.andbelow).replace("{0}", "10"+minuteString), new DurationFromTo(0, 10)));
                    conditions.add(new FilterData.Condition("10 ~ 30"+minuteString, new DurationFromTo(10, 30)));
                    conditions.add(new FilterData.Condition("30 ~ 60"+minuteString, new DurationFromTo(30, 60)));
                    conditions.add(new FilterData.Condition("60 ~ 120"+minuteString, new DurationFromTo(60, 120)));
                    conditions.add(new FilterData.Condition(getString(R.string.andabove).replace("{0}", "120"+minuteString), new DurationFromTo(120, -1)));
                    setUpActions(conditions);
                    break;
                case "filecount":
                    // Conditions here carry plain string values rather than range objects.
                    conditions.add(new FilterData.Condition(getString(R.string.filter_filecount_single), "single"));
                    conditions.add(new FilterData.Condition(getString(R.string.filter_filecount_multiple), "multiple"));
                    setUpActions(conditions);
                    break;
                case "rating":
                    // Ratings are split into contiguous integer bands with no gaps, for example
                    // 15–34 and 35–54, so a value of 50 lies in the star_2 band. The first band
                    // starts at -1.
                    conditions.add(new FilterData.Condition(getString(R.string.star_0), new RatingFromTo(-1, 14)));
                    conditions.add(new FilterData.Condition(getString(R.string.star_1), new RatingFromTo(15, 34)));
                    conditions.add(new FilterData.Condition(getString(R.string.star_2), new RatingFromTo(35, 54)));
                    conditions.add(new FilterData.Condition(getString(R.string.star_3), new RatingFromTo(55, 74)));
                    conditions.add(new FilterData.Condition(getString(R.string.star_4), new RatingFromTo(75, 94)));
                    conditions.add(new FilterData.Condition(getString(R.string.star_5), new RatingFromTo(95, 100)));
                    setUpActions(conditions);
                    break;
                case "resolution":
                    // The bounds step up from 1024 to 1280 in one pair and from 576 to 720 in the
                    // other. -1 marks the open low end of the SD band and the open high end of the
                    // "1080p and above" band.
                    conditions.add(new FilterData.Condition(getString(R.string.resolution_sd), new ResolutionFromTo(-1, 1024, -1, 576)));
                    conditions.add(new FilterData.Condition("720p", new ResolutionFromTo(1024, 1280, 576, 720)));
                    conditions.add(new FilterData.Condition(getString(R.string.andabove).replace("{0}", "1080p"), new ResolutionFromTo(1280, -1, 720, -1)));
                    setUpActions(conditions);
                    break;
                case "watchedstatus":
                    conditions.add(new FilterData.Condition(getString(R.string.watchstatus_watched), "watched"));
                    conditions.add(new FilterData.Condition(getString(R.string.watchstatus_watching), "watching"));
                    conditions.add(new FilterData.Condition(getString(R.string.watchstatus_unwatched), "unwatched"));
                    setUpActions(conditions);
                    break;
                default:
                    loadDataFromDS();
                    break;
            }

        }

        /**
         * Aborts any earlier request first, so at most one request for this fragment can deliver
         * results.
         */
        private void loadDataFromDS() {
            if (mContentTask != null) {
                mContentTask.abort();
            }
            mContentTask = new NetworkTask<Void, Void, MetadataV2Vo>() {

                @Override
                protected MetadataV2Vo doNetworkAction() throws IOException {
                    // Asks the server for the metadata values of this category in the shared
                    // library.
                    return WebApiConnectionManager.getInstance().getMetaDatas(FilterShareData.getInstance().getLibrary(), mFilterType);
                }
            };
            mContentTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<MetadataV2Vo>() {
                @Override
                public void onComplete(MetadataV2Vo result) {
                    // The result can arrive after the fragment has left its activity, so it is
                    // dropped then. Each metadata string becomes both the title and the value of
                    // its condition, and an empty result leads setUpActions to show the empty
                    // view.
                    if (isAdded()) {
                        List<FilterData.Condition> conditions = new ArrayList<>();
                        for (String metadata: result.getMetadatas()) {
                            conditions.add(new FilterData.Condition(metadata, metadata));
                        }
                        setUpActions(conditions);
                    }
                }
            });
            mContentTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    // Error 105 sends the user to the welcome page. Any other failure replaces
                    // the loading view with the empty view.
                    if (exception instanceof WebApiException
                            && ((WebApiException) exception).getError() == 105) {
                        if (isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    } else if (isAdded()) {
                        mGuidedActionsStylist.showEmptyView();
                    }
                }
            });
            // Runs on AsyncTask's thread pool instead of its default serial executor, so this
            // request doesn't wait behind other tasks.
            mContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Variant used by select-all and clear-all: every box gets the same given state, and the
         * loading, empty and main view is left as it is.
         */
        private void setUpActions(List<FilterData.Condition> filterConditions, boolean isChecked) {
            mConditions = filterConditions;
            updateSelectAllStatus();
            List<GuidedAction> conditionActions = new ArrayList<>();
            for (int i=0; i< mConditions.size(); i++) {
                conditionActions.add(createAction(i, mConditions.get(i).getTitle(), isChecked));
            }
            setActions(conditionActions);

        }

        /**
         * Each box starts checked if FilterData already holds a condition with the same title for
         * this category. An empty list switches to the empty view and any other list to the main
         * view, replacing the loading view.
         */
        private void setUpActions(List<FilterData.Condition> filterConditions) {
            mConditions = filterConditions;
            updateSelectAllStatus();
            List<GuidedAction> conditionActions = new ArrayList<>();
            for (int i=0; i< mConditions.size(); i++) {
                FilterData.Condition condition = mConditions.get(i);
                conditionActions.add(createAction(i, condition.getTitle(), mFilterData.isConditionExist(mFilterType, condition.getTitle())));
            }
            if (conditionActions.size() == 0) {
                mGuidedActionsStylist.showEmptyView();
            } else {
                mGuidedActionsStylist.showMainView();
            }
            setActions(conditionActions);
        }

        /**
         * Creates a checkbox action whose id is the condition's index in mConditions.
         */
        private GuidedAction createAction(int index, String name, boolean checked) {
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(index)
                    .title(name)
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .checked(checked)
                    .build();
            return action;
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Toggles the clicked condition in the shared data: a condition already present,
            // matched by title, is removed, and any other is added. The header state is then
            // recomputed.
            FilterData.Condition condition = mConditions.get((int)action.getId());
            if (mFilterData.isConditionExist(mFilterType, condition.getTitle())) {
                mFilterData.removeCondition(mFilterType, condition);
            } else {
                mFilterData.addCondition(mFilterType, condition);
            }
            updateSelectAllStatus();
        }

        private void updateSelectAllStatus() {
            if (mSelectedAllImage == null || mConditions == null) {
                return;
            }
            // The header is checked only when the count of stored conditions equals the count
            // shown. For example, with 3 watch statuses and 3 stored the header is checked, and
            // with 2 stored it is not. Only the counts are compared.
            if (mFilterData.getFilterByCategory(mFilterType).size() == mConditions.size()) {
                // Select all items
                mSelectedAllImage.setChecked(true);
            } else {
                mSelectedAllImage.setChecked(false);
            }
        }

        private void selectedAll() {
            if (mConditions == null) {
                return;
            }
            // Add all conditions
            FilterData filterData = FilterShareData.getInstance().getLibrary().getFilterData();
            // A copy of mConditions is passed, so the list handed to FilterData is not the list
            // the actions index into.
            ArrayList<FilterData.Condition> addList = new ArrayList<>(mConditions);
            filterData.addAllConditionInCategory(mFilterType, addList);
            // Rebuilds every action as checked. updateSelectAllStatus inside setUpActions then
            // updates the header from the new count.
            setUpActions(mConditions, true);
        }

        private void unSelectedAll() {
            if (mConditions == null) {
                return;
            }
            FilterData filterData = FilterShareData.getInstance().getLibrary().getFilterData();
            // Clears the category in the shared data, then rebuilds every action as unchecked.
            filterData.clearAllConditionInCategory(mFilterType);
            setUpActions(mConditions, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Puts focus back on the condition grid whenever the step becomes visible again.
            getGuidedActionsStylist().getActionsGridView().requestFocus();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Aborts any request still pending once the fragment is destroyed.
            if (mContentTask != null) {
                mContentTask.abort();
            }
        }

        @Override
        public int onProvideTheme() {
            // Uses the same filter theme as the category step.
            return R.style.Theme_DSvideo_Leanback_GuidedStep_Filter;
        }
    }
}
