/*
 * Shows a Leanback list-preference dialog for choosing a subtitle, building its rows from
 * PlayControlHelper state rather than from the ListPreference entries. setupSubItems rebuilds the
 * shared mSubItems list in place, and SubtitleAdapter renders that same list, so onCreateAdapter
 * must assign mAdapter before setupSubItems calls notifyDataSetChanged on it. A click goes through
 * SubtitleAdapter.onItemClick, which selects a subtitle through the helper, starts a search or
 * downloads a search result. The search and download callbacks update row state and redraw the
 * list. onDestroy cancels any search in progress through the helper.
 */
package com.zalvono.dsvideo.ui.widget;

import android.os.Bundle;
import androidx.leanback.preference.LeanbackListPreferenceDialogFragment;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.model.SubtitleItem;
import com.zalvono.dsvideo.model.SubtitleSearchItem;
import com.zalvono.dsvideo.model.vo.SubtitleV2Vo;

import java.util.ArrayList;
import java.util.List;

public class SubtitlePreferenceFragment extends LeanbackListPreferenceDialogFragment {
    /**
     * Sentinel values stored in SubItem.value for rows that stand for no subtitle id;
     * VALUE_NO_SUBTITLE is also what getSelectedSubtitleValue returns when nothing is selected,
     * which is how the no-subtitle row ends up checked.
     */
    private static final String VALUE_NO_SUBTITLE = "__no_subtitle__";
    private static final String VALUE_SEARCH_SUBTITLE = "__search_subtitle__";
    private static final String VALUE_NO_SEARCH_RESULT = "__no_search_result__";
    /**
     * One dialog row: type picks how it is bound and what a click does, value holds a subtitle id
     * or a sentinel, and downloadState is only read for TYPE_SEARCH_SUB rows.
     */
    @SuppressWarnings({"PointlessBitwiseExpression"})
    public static class SubItem {
        static final int TYPE_NO_SUB = 0x00;
        static final int TYPE_SUB = 0x01;
        static final int TYPE_SEARCH = 0x02;
        static final int TYPE_SEARCH_SUB = 0x03;
        static final int TYPE_NO_SEARCH_RESULT = 0x04;

        // Search results move NEED_DOWNLOAD to DOWNLOADING on click, then to DOWNLOADED on success
        // or back to NEED_DOWNLOAD on failure.
        static final int STATE_NEED_DOWNLOAD = 0;
        static final int STATE_DOWNLOADING = 1;
        static final int STATE_DOWNLOADED = 2;
        int type;
        int downloadState;
        String title;
        // For a search result this is replaced by the downloaded subtitle's id once the download
        // succeeds.
        String value;

        SubItem(int type, String title, String value) {
            downloadState = STATE_NEED_DOWNLOAD;
            this.type = type;
            this.title = title;
            this.value = value;
        }
    }

    private PlayControlHelper mPlayControlHelper;
    private List<SubItem> mSubItems = new ArrayList<>();
    private RecyclerView.Adapter mAdapter;
    /**
     * True from searchSubtitle until either search callback runs; onBindViewHolder reads it to
     * show the spinner on the search row.
     */
    private boolean mSearching;

    /**
     * Only "key" is stored; the preference dialog base class uses that argument to resolve
     * getPreference(). The Bundle size is just a capacity hint.
     */
    public static SubtitlePreferenceFragment newInstanceSingle(String key) {
        final SubtitlePreferenceFragment subtitlePreferenceFragment = new SubtitlePreferenceFragment();
        final Bundle b = new Bundle(5);
        b.putString("key", key);
        subtitlePreferenceFragment.setArguments(b);
        return subtitlePreferenceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlayControlHelper = PlayControlHelper.getInstance();
        // The cast requires the preference for the given key to be a ListPreference, or this
        // throws ClassCastException.
        ListPreference pref = (ListPreference) getPreference();
        setupSubtitleListPref(pref);
        mSubItems = new ArrayList<>();
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter() {
        // The adapter keeps a reference to mSubItems itself, so the list must not be reassigned
        // after this point or the adapter would render a stale list.
        final RecyclerView.Adapter adapter = new SubtitleAdapter(mSubItems);
        mAdapter = adapter;
        // Must run after mAdapter is set, because setupSubItems ends with
        // mAdapter.notifyDataSetChanged().
        setupSubItems();
        return adapter;
    }

    private void searchSubtitle() {
        mSearching = true;
        // On success the rows are rebuilt from the helper's getSearchSubs, not from the callback
        // argument; on failure only the flag is cleared and the list redrawn, so the spinner goes
        // away and the search row stays.
        mPlayControlHelper.searchSubtitle(new PlayControlHelper.SearchSubtitleListener() {
            @Override
            public void onSubtitleSearch(List<SubtitleSearchItem> subtitleSearchItems) {
                mSearching = false;
                setupSubItems();
            }

            @Override
            public void onSearchFail(Exception exception) {
                mSearching = false;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private String getSelectedSubtitleValue() {
        if (mPlayControlHelper.getSelectedSubtitle() == null) {
            return VALUE_NO_SUBTITLE;
        }
        return mPlayControlHelper.getSelectedSubtitle().getId();
    }

    /**
     * Not persistent, so the choice is not written to SharedPreferences; the helper saves the
     * selection through setSelectedSubtitleAndSavePlayback instead.
     */
    private void setupSubtitleListPref(ListPreference pref) {
        pref.setDialogTitle(R.string.subtitle);
        pref.setTitle(R.string.subtitle);
        pref.setSummary(mPlayControlHelper.getSelectedSubtitleName());
        pref.setKey("pref_subtitle_choose_key");
        pref.setPersistent(false);
    }

    /**
     * Example: the helper has subtitles A and B, getSearchSubs is null and the video type needs a
     * search, giving rows No subtitle, A, B, Search; after a search with no results the last row
     * becomes No search result. The search section is only added when hasSubtitle is true.
     */
    private void setupSubItems() {
        List<SubItem> newSubItems = new ArrayList<>();
        final SubItem noSub = new SubItem(SubItem.TYPE_NO_SUB,
                getString(R.string.no_subtitle), VALUE_NO_SUBTITLE);
        newSubItems.add(noSub);
        if (mPlayControlHelper.hasSubtitle()) {
            List<SubtitleItem> subItems = mPlayControlHelper.getSubtitleItems();
            for (SubtitleItem item : subItems) {
                final SubItem subItem = new SubItem(SubItem.TYPE_SUB, item.getName(), item.getId());
                newSubItems.add(subItem);
            }

            final List<SubtitleSearchItem> searchSubs = mPlayControlHelper.getSearchSubs();
            // A null list gives a search row (only if the video type calls for it), an empty list
            // gives a single no-result row, and otherwise there is one row per result.
            if (searchSubs == null) {
                if (Utils.needSearchSubtitle(mPlayControlHelper.getVideoType())) {
                    final SubItem subItem = new SubItem(SubItem.TYPE_SEARCH,
                            getString(R.string.search_subtitle), VALUE_SEARCH_SUBTITLE);
                    newSubItems.add(subItem);
                }
            } else if (searchSubs.size() == 0) {
                final SubItem subItem = new SubItem(SubItem.TYPE_NO_SEARCH_RESULT,
                        getString(R.string.no_search_result), VALUE_NO_SEARCH_RESULT);
                newSubItems.add(subItem);
            } else {
                for (SubtitleSearchItem searchItem : searchSubs) {
                    final SubItem searchSubItem = new SubItem(SubItem.TYPE_SEARCH_SUB,
                            searchItem.getName(), searchItem.getId());
                    // The helper's downloaded flag carries over, so an already downloaded result
                    // is selected on click without another download.
                    searchSubItem.downloadState = searchItem.isDownloaded() ?
                            SubItem.STATE_DOWNLOADED : SubItem.STATE_NEED_DOWNLOAD;
                    newSubItems.add(searchSubItem);
                }
            }
        }

        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list object.
        mSubItems.clear();
        mSubItems.addAll(newSubItems);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        mPlayControlHelper.cancelSearchSubtitle();
        super.onDestroy();
    }

    /**
     * Clicks are registered on the container view, not the whole item view, and passed on to the
     * listener, which is the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public interface OnItemClickListener {
            void onItemClick(ViewHolder holder);
        }
        private final ProgressBar mProgressBar;
        private final RadioButton mWidgetView;
        private final ViewGroup mContainer;
        private final TextView mTitleView;
        private final OnItemClickListener mListener;

        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            mWidgetView = (RadioButton) itemView.findViewById(R.id.button);
            mContainer = (ViewGroup) itemView.findViewById(R.id.container);
            mTitleView = (TextView) itemView.findViewById(android.R.id.title);
            mContainer.setOnClickListener(this);
            mListener = listener;
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public RadioButton getWidgetView() {
            return mWidgetView;
        }

        public TextView getTitleView() {
            return mTitleView;
        }

        public ViewGroup getContainer() {
            return mContainer;
        }

        @Override
        public void onClick(View v) {
            mListener.onItemClick(this);
        }
    }

    /**
     * An inner class, so it can read mSearching, mPlayControlHelper and getPreference of the
     * fragment.
     */
    public class SubtitleAdapter extends RecyclerView.Adapter<ViewHolder> implements ViewHolder.OnItemClickListener {
        private final List<SubItem> mSubItems;

        public SubtitleAdapter(List<SubItem> subItems) {
            mSubItems = subItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subtitle_list_preference_item, parent, false);
            return new ViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            SubItem subItem = mSubItems.get(position);
            // Visibility and check state are reset on every bind because recycled views may still
            // show another row's spinner or hidden radio button.
            holder.getWidgetView().setVisibility(View.VISIBLE);
            holder.getProgressBar().setVisibility(View.INVISIBLE);
            // The radio button is checked when the row value equals the selected subtitle id, or
            // the no-subtitle sentinel when nothing is selected.
            holder.getWidgetView().setChecked(subItem.value.equals(
                    getSelectedSubtitleValue()));
            holder.getTitleView().setText(subItem.title);
            // TYPE_NO_SUB and TYPE_SUB rows keep the visible radio button set above.
            switch (subItem.type) {
                case SubItem.TYPE_NO_SEARCH_RESULT:
                    holder.getWidgetView().setVisibility(View.INVISIBLE);
                    break;
                case SubItem.TYPE_SEARCH:
                    holder.getWidgetView().setVisibility(View.INVISIBLE);
                    if (mSearching) {
                        holder.getProgressBar().setVisibility(View.VISIBLE);
                    }
                    break;
                case SubItem.TYPE_SEARCH_SUB:
                    if (subItem.downloadState == SubItem.STATE_DOWNLOADING) {
                        holder.getWidgetView().setVisibility(View.INVISIBLE);
                        holder.getProgressBar().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mSubItems.size();
        }

        @Override
        public void onItemClick(ViewHolder holder) {
            // NO_POSITION means the holder is no longer bound to a row after a data change, so the
            // click is dropped.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final SubItem subItem = mSubItems.get(position);
            if (subItem.type == SubItem.TYPE_NO_SEARCH_RESULT) {
                return;
            }
            switch (subItem.type) {
                case SubItem.TYPE_NO_SUB:
                    mPlayControlHelper.setSelectedSubtitleAndSavePlayback(null);
                    break;
                case SubItem.TYPE_SUB:
                    // Looks up the helper's subtitle with the row's id; if none matches, the
                    // selection stays as it was.
                    for (SubtitleItem subtitleItem : mPlayControlHelper.getSubtitleItems()) {
                        if (subtitleItem.getId().equals(subItem.value)) {
                            mPlayControlHelper.setSelectedSubtitleAndSavePlayback(subtitleItem);
                            break;
                        }
                    }
                    break;
                case SubItem.TYPE_SEARCH:
                    searchSubtitle();
                    break;
                case SubItem.TYPE_SEARCH_SUB:
                    SubtitleSearchItem searchItem = null;
                    // Rows of this type are only built from a non-empty getSearchSubs list, which
                    // this loop relies on.
                    for (SubtitleSearchItem search : mPlayControlHelper.getSearchSubs()) {
                        if (subItem.value.equals(search.getId())) {
                            searchItem = search;
                            break;
                        }
                    }
                    if (searchItem == null) {
                        break;
                    }

                    // Only a row that still needs downloading starts a download; clicks while one
                    // is DOWNLOADING change nothing but are still followed by the redraw below.
                    if (subItem.downloadState == SubItem.STATE_NEED_DOWNLOAD) {
                        subItem.downloadState = SubItem.STATE_DOWNLOADING;
                        final SubtitleSearchItem itemToDownload = searchItem;
                        mPlayControlHelper.downloadSubtitle(searchItem.getSubtitleSearchObject(),
                                new PlayControlHelper.DownloadSubtitleListener() {
                                    @Override
                                    public void onSubtitleDownload(SubtitleV2Vo subtitleV2Vo) {
                                        subItem.downloadState = SubItem.STATE_DOWNLOADED;
                                        // The row value takes the downloaded subtitle's id, which
                                        // is what the checked-state comparison in onBindViewHolder
                                        // uses from then on.
                                        subItem.value = subtitleV2Vo.getId();
                                        itemToDownload.setSubtitleV2Vo(subtitleV2Vo);
                                        itemToDownload.setIsDownloaded(true);
                                        mPlayControlHelper.setSelectedSubtitleAndSavePlayback(itemToDownload);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onDownloadFail(Exception exception) {
                                        subItem.downloadState = SubItem.STATE_NEED_DOWNLOAD;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });

                    } else if (subItem.downloadState == SubItem.STATE_DOWNLOADED) {
                        mPlayControlHelper.setSelectedSubtitleAndSavePlayback(searchItem);
                    }
                    break;
            }

            // Runs after every handled click, so a row just set to DOWNLOADING is redrawn with its
            // spinner straight away.
            getPreference().setSummary(mPlayControlHelper.getSelectedSubtitleName());
            notifyDataSetChanged();
        }
    }
}
