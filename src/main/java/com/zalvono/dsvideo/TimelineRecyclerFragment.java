/*
 * Shared base for timeline screens: it holds a list of date groups, pushes it into an adapter of
 * header and video rows, and loads data through a loader that subclasses must create, because
 * refresh does nothing while mDataLoader is null. A refresh empties the list first; the loader
 * callback then installs the new groups or shows an error and empties the list again. A click
 * opens a TV show screen or a video info screen, depending on the resolved type. The date menu
 * maps between adapter positions and group indexes. It assumes each group takes one header row
 * followed by getGroupSize() video rows.
 */
package com.zalvono.dsvideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvono.dsvideo.loader.TimelineVideoLoader;
import com.zalvono.dsvideo.main.timeline.TimelineDatePickerFragment;
import com.zalvono.dsvideo.main.timeline.TimelineItem;
import com.zalvono.dsvideo.tvshow.TVShowActivity;
import com.zalvono.dsvideo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract public class TimelineRecyclerFragment extends ContentRecyclerFragment {
    public static final String TAG = "TimelineRecyclerFragment";
    /**
     * Null means no data yet or a failed load; showDatePicker refuses to open in that state, and
     * the same value is passed to setupEmptyView.
     */
    protected List<TimelineItem> mTimelineItems;
    protected TimelineVideoLoader mDataLoader;
    protected TimelineRecyclerViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.timeline, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still fall through to the superclass, so the returned value always comes
        // from the base fragment.
        switch (item.getItemId()) {
            case R.id.menu_date:
                showDatePicker();
                break;
            case R.id.menu_refresh:
                refresh(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the groups and, once an adapter exists, has it rebuild its rows and redraw
     * everything; the empty, loading or error view is then chosen from the same list.
     */
    public void setTimelineItems(List<TimelineItem> timelineItems) {
        mTimelineItems = timelineItems;
        if (mAdapter != null) {
            mAdapter.setTimelineItems(mTimelineItems);
            mAdapter.notifyDataSetChanged();
        }
        setupEmptyView(mTimelineItems);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, Object object) {
        if (!(object instanceof  VideoItem)){
            return;
        }

        VideoItem videoItem = (VideoItem) object;

        // A video without its own type takes the library's type. Otherwise the string is
        // upper-cased with Locale.ENGLISH so locale case rules cannot alter letters before
        // valueOf, which throws IllegalArgumentException for a name outside the enum.
        Common.VideoType videoType = (videoItem.getType() == null) ?
                getLibrary().getVideoType() :
                Common.VideoType.valueOf(videoItem.getType().toUpperCase(Locale.ENGLISH));

        // TV shows open their own screen, keyed by library, id and mapper id. Any other type opens
        // the info screen for a result with request code 4, and also carries the adapter position
        // and the date.
        if (videoType == Common.VideoType.TVSHOW) {
            Intent intent = new Intent(getActivity(), TVShowActivity.class);
            intent.putExtra("library_id", getLibrary().getId());
            intent.putExtra("id", videoItem.getId());
            intent.putExtra("mapper_id", videoItem.getMapperId());
            intent.putExtra("type", videoType.toString());
            intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
            if (videoItem.getAdditional() != null) {
                intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
            }
            startActivity(intent);

        } else {
            Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
            intent.putExtra("id", videoItem.getId());
            intent.putExtra("type", videoType.toString());
            intent.putExtra("position", holder.getAdapterPosition());
            intent.putExtra("date", videoItem.getDate());
            intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
            if (videoItem.getAdditional() != null) {
                intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
            }
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void refresh(boolean byUser) {
        if (mDataLoader == null) {
            return;
        }

        // Clear items for setting it to enter loading state.
        setTimelineItems(null);

        // Both callbacks replace mTimelineItems, so whichever one runs decides whether the list or
        // the error state is shown.
        mDataLoader.refresh(byUser, new OnTimelineLoadListener() {
            @Override
            public void onTimelineLoaded(List<TimelineItem> items) {
                setTimelineItems(items);
            }

            @Override
            public void onGetError(final int error) {
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only error code 105 makes the dialog button open the login page; for
                        // other codes the click does nothing extra.
                        if (error == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });

                // Clear items for setting it to enter error state.
                setTimelineItems(null);
            }

        });
    }

    public void showDatePicker() {
        // No picker before data has loaded or after an error.
        if (mTimelineItems == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) getRecyclerView().getLayoutManager();
        // Adds one header plus the group size per group until the running count passes the first
        // fully visible position. Example: sizes 3 and 5 give rows 0–3 and 4–9. Position 6 leaves
        // count 4 after group 0 and 10 after group 1, so groupIndex is 1. A position of -1
        // (nothing fully visible) selects group 0.
        int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int groupIndex = 0;
        int count = 0;
        for (; groupIndex < mTimelineItems.size(); groupIndex++) {
            count += mTimelineItems.get(groupIndex).getGroupSize() + 1;
            if (count > firstCompletelyVisibleItemIndex) {
                break;
            }
        }

        // Each group's start date becomes one picker entry, in the same order as the group indexes
        // that scrollToGroup expects.
        List<String> groupTitles = new ArrayList<>();
        for (TimelineItem item : mTimelineItems) {
            groupTitles.add(item.getStartDate());
        }

        TimelineDatePickerFragment df = TimelineDatePickerFragment.newInstance(
                groupTitles.toArray(new String[groupTitles.size()]),
                groupIndex
        );
        df.setListener(new TimelineDatePickerFragment.OnDatePickListener() {
            @Override
            public void onDatePick(int index) {
                scrollToGroup(index);
            }
        });

        df.show(getChildFragmentManager(), "TimelineDatePickerFragment");
    }

    /**
     * Sums header plus size for every group before groupIndex to find that group's header row.
     * With sizes 3 and 5, group 1 starts at row 4, which is then scrolled to the very top with
     * offset 0.
     */
    private void scrollToGroup(int groupIndex) {
        int count = 0;
        for (int i = 0; i < mTimelineItems.size(); i++) {
            if (i == groupIndex) {
                break;
            }
            count += mTimelineItems.get(i).getGroupSize() + 1;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) getRecyclerView().getLayoutManager();
        layoutManager.scrollToPositionWithOffset(count, 0);
    }

}
