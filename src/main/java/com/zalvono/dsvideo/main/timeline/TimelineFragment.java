/*
 * Displays a library's videos grouped by date in a grid, with a full-width header row before each
 * group, and lets the user jump between groups with a date picker. refresh clears the view and
 * asks TimelineVideoLoader for the groups, and setTimelineItems keeps them and flattens them into
 * header and video rows that the adapter reads through getTimelineItems. showDatePicker and
 * scrollToGroup turn adapter positions into group indexes and back by counting getGroupSize plus
 * one header per group. Rows, however, are built from getVideos, so the id count and the video
 * count must agree for positions to line up. Clicking a video opens the TV-show screen or the
 * video detail screen, depending on its type.
 */
package com.zalvono.dsvideo.main.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.OnTimelineLoadListener;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.VideoInfoActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.loader.TimelineVideoLoader;
import com.zalvono.dsvideo.main.ContentListFragment;
import com.zalvono.dsvideo.main.folder.SpacesItemDecoration;
import com.zalvono.dsvideo.tvshow.TVShowActivity;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fragment that contains timeline video list. */
public class TimelineFragment extends ContentListFragment
    implements TimelineAdapter.TimelineProvider {

  public static final String TAG = "TimelineFragment";

  /**
   * Built in onCreate from the library argument; refresh returns early while it is null.
   */
  private TimelineVideoLoader mDataLoader;
  private TimelineAdapter mAdapter;

  /**
   * Flattened header and video rows shown by the adapter; becomes an empty list on null input or
   * after an error.
   */
  private List<TimelineViewItem> mTimelineViewItems;
  /**
   * The groups last loaded; setTimelineItems(null) does not clear it, so during a refresh the date
   * picker still opens with the previous groups.
   */
  private List<TimelineItem> mTimelineItems;

  /** Generate a timeline fragment with library. */
  public static TimelineFragment newInstance(LibraryListVo.Library library) {
    TimelineFragment fragment = new TimelineFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("library", library);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LibraryListVo.Library library =
        (LibraryListVo.Library) getBundle().getSerializable("library");
    setLibrary(library);
    mDataLoader = new TimelineVideoLoader(library);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // A configuration change can arrive before the list view exists; then nothing is adjusted.
    if (mRecyclerView == null) {
      return;
    }

    GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
    // Reinstalls the span and its lookup for the new screen, then rebinds every row.
    setSpanCount(layoutManager);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.timeline, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The event is still passed to super, so base handling also runs after the picker opens.
    if (item.getItemId() == R.id.menu_date) {
      showDatePicker();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void setAdapter() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    mAdapter = new TimelineAdapter(this);
    int spanCount = Common.getGridImageSpan(context);
    // The span given here is set again by setSpanCount, which also installs the header lookup.
    final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
    setSpanCount(layoutManager);
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setAdapter(mAdapter);

    int spacingInPixels =
        this.getResources().getDimensionPixelSize(R.dimen.recycler_grid_spacing);
    mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

    setMainView(mRecyclerView);

    mRecyclerView.setHasFixedSize(true);
  }

  /**
   * The span is read from Common.getGridImageSpan and captured by the lookup, so the lookup must
   * be reinstalled whenever the span changes, as onConfigurationChanged does. With 4 spans, a
   * header (type 0) takes all 4 cells and each video (type 1) takes 1.
   */
  private void setSpanCount(GridLayoutManager layoutManager) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    final int spanCount = Common.getGridImageSpan(context);
    layoutManager.setSpanCount(spanCount);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        int viewType = mAdapter.getItemViewType(position);
        switch (viewType) {
          case 0: // header
            return spanCount;
          case 1: // video
            return 1;
          default:
            return 0;
        }
      }
    });
  }

  /**
   * A null argument empties the rows but keeps mTimelineItems; setupEmptyView receives the
   * argument as passed.
   */
  public void setTimelineItems(List<TimelineItem> timelineItems) {
    if (timelineItems == null) {
      mTimelineViewItems = new ArrayList<>();
    } else {
      mTimelineViewItems = generateTimelineItems(timelineItems);
      mTimelineItems = timelineItems;
    }

    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }

    setupEmptyView(timelineItems);
    if (mSwipeRefresh != null) {
      mSwipeRefresh.setRefreshing(false);
    }
  }

  /**
   * Traced: group A with 2 videos and group B with 1 give [header A, video, video, header B,
   * video]. A group with no videos still gets its header, titled by getGroupTitle.
   */
  private List<TimelineViewItem> generateTimelineItems(List<TimelineItem> timelineItems) {
    List<TimelineViewItem> items = new ArrayList<>();
    for (TimelineItem timelineItem : timelineItems) {
      items.add(TimelineViewItem.createHeader(timelineItem.getGroupTitle()));
      for (VideoItem video : timelineItem.getVideos()) {
        items.add(TimelineViewItem.createVideo(video));
      }
    }

    return items;
  }

  @Override
  public void refresh(boolean forceUpdate) {
    if (mDataLoader == null) {
      return;
    }

    // Clearing first leaves the view empty until the loader answers.
    setTimelineItems(null);

    mDataLoader.refresh(forceUpdate, new OnTimelineLoadListener() {
      @Override
      public void onTimelineLoaded(List<TimelineItem> videoList) {
        setTimelineItems(videoList);
      }

      @Override
      public void onGetError(int errorCode) {
        TimelineFragment.this.showError(ErrorCode.getErrStrWithCode(errorCode), (dialog, which) -> {
          // Error code 105 also opens the login page when the dialog's click callback runs.
          if (errorCode == 105) {
            Utils.showLoginPage(getContext());
          }
        });
        setTimelineItems(null);
      }
    });
  }

  public void showDatePicker() {
    // No picker is shown before the first successful load.
    if (mTimelineItems == null) {
      return;
    }

    int startPosition = 0;
    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
    if (layoutManager != null) {
      // RecyclerView reports -1 when no row is fully visible, which then selects group 0 below.
      startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    // Walks cumulative row counts: with groups of 3 and 5 ids, rows 0–3 and 4–9 belong to them,
    // and start position 6 gives totals 4 and then 10, so group 1 is picked. If the position lies
    // past all groups, the value stays at the group count.
    int currentGroupId = mTimelineItems.size();
    int groupSize = 0;
    for (int i = 0; i < mTimelineItems.size(); ++i) {

      // Add 1 for one of headers.
      groupSize += mTimelineItems.get(i).getGroupSize() + 1;
      if (groupSize > startPosition) {
        currentGroupId = i;
        break;
      }
    }

    List<String> groupStarts = new ArrayList<>();
    for (TimelineItem item : mTimelineItems) {
      groupStarts.add(item.getStartDate());
    }

    // Each group's start date becomes a picker label, the current group is preselected, and the
    // chosen index comes back through scrollToGroup.
    TimelineDatePickerFragment dateFragment = TimelineDatePickerFragment.newInstance(
        groupStarts.toArray(new String[0]), currentGroupId);
    dateFragment.setListener(this::scrollToGroup);
    dateFragment.show(this.getChildFragmentManager(), "TimelineDatePickerFragment");
  }

  /**
   * Sums the rows before the chosen group, so with a first group of 3 ids group 1 starts at
   * position 4, its header, which is aligned to the top; an index at or beyond the group count
   * gives the total row count.
   */
  private void scrollToGroup(int groupId) {
    int startPosition = 0;

    // Calculate view items so far.
    for (int i = 0; i < mTimelineItems.size(); ++i) {
      if (i == groupId) {
        break;
      }

      // Add 1 for one of headers.
      startPosition += mTimelineItems.get(i).getGroupSize() + 1;
    }

    // GridLayoutManager extends LinearLayoutManager, so this cast holds for the manager installed
    // in setAdapter.
    LinearLayoutManager layoutManager =
        (LinearLayoutManager) mRecyclerView.getLayoutManager();
    if (layoutManager != null) {
      layoutManager.scrollToPositionWithOffset(startPosition, 0);
    }
  }

  @Override
  public List<TimelineViewItem> getTimelineItems() {
    return mTimelineViewItems;
  }

  @Override
  public void onItemClicked(int position) {
    // Rows without a video item do nothing on click.
    VideoItem videoItem = mTimelineViewItems.get(position).getVideoItem();

    if (videoItem != null) {
      Common.VideoType videoType = null;
      if (videoItem.getType() == null) {
        videoType = getLibrary().getVideoType();
      } else {
        // English-locale upper-casing lets valueOf match the enum constant whatever the device
        // locale is; text that matches no constant makes valueOf throw IllegalArgumentException.
        videoType = Common.VideoType.valueOf(videoItem.getType().toUpperCase(Locale.ENGLISH));
      }

      // TV shows open TVShowActivity with the mapper id and expect no result; every other type
      // opens VideoInfoActivity for a result, with the row position attached.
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
        intent.putExtra("position", position);
        intent.putExtra("date", videoItem.getDate());
        intent.putExtra("key_has_backdrop", videoItem.hasBackDrop());
        if (videoItem.getAdditional() != null) {
          intent.putExtra("key_post_mtime", videoItem.getAdditional().getPosterMtime());
        }
        startActivityForResult(intent, 4);
      }
    }
  }

  @Override
  public Common.VideoType getVideoType() {
    // Unlike the folder view, the library type is returned unchanged.
    return getLibrary().getVideoType();
  }

  @Override
  public String getCollectionId() {
    return "-1";
  }

  @Override
  public boolean isSmartCollection() {
    return false;
  }
}
