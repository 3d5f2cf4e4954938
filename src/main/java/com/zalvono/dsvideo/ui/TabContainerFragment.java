/*
 * Shows one media library as a row of tabs over a swappable content area, with a header (badge and
 * title) and a tool bar of search, filter and refresh orbs. onCreate reads the arguments set in
 * newInstance. onCreateView binds the views through ButterKnife and builds the tabs, onViewCreated
 * fills the header and tool bar, and onActivityCreated selects the stored tab position. Each tab
 * selection reaches TabSelectedListener, which records the tab and calls refresh to put a timeline
 * or grid fragment into tab_container. Two focus-search listeners route D-pad focus between
 * content, tabs and tool bar, and child fragments hide or show the header area through
 * TitleListener.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.SearchOrbView;
import androidx.fragment.app.Fragment;
import androidx.core.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalvono.dsvideo.BackgroundHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.data.FilterShareData;
import com.zalvono.dsvideo.leanback.widget.CustomImageCardView;
import com.zalvono.dsvideo.model.vo.Library;
import com.zalvono.dsvideo.ui.widget.CustomFocusLinearLayout;
import com.zalvono.dsvideo.ui.widget.Tab;
import com.zalvono.dsvideo.ui.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

public class TabContainerFragment extends BrandedSupportFragment
        implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Assigned by TabContainerFragment_ViewBinding when ButterKnife.bind runs in onCreateView, so
     * these are unset before that point.
     */
    BrowseFrameLayout mBrowseFrame;
    TextView mTitleView;
    View mHeader;
    ImageView mBadgeView;
    CustomFocusLinearLayout mToolBar;
    TabHost mTabLayout;

    /**
     * Tool bar orbs in the order search, filter, refresh; the tool bar focus listener moves by
     * index in this list, so this order decides sideways navigation.
     */
    protected List<SearchOrbView> toolBarItems;

    private Library mLibrary;
    /**
     * Tab last reported by the selection listener; null until the first selection, and refresh
     * does nothing while it is null. It is also where focus goes when pressing down from the tool
     * bar.
     */
    private Tab mCurrentSelectTab;
    private BackgroundHelper mBackgroundHelper;

    /**
     * Tab index to select once the activity exists; read from the arguments in onCreate and
     * overwritten on every selection.
     */
    private int mSelectedPosition = 0;
    /**
     * Child fragment that refresh last placed in tab_container; the frame's focus listener asks it
     * for its grid when moving down from a tab.
     */
    private Fragment mContentFragment;

    /**
     * Lets a BrowseSupportFragment host this fragment as its main fragment; onViewCreated reaches
     * the host through it to hide the host's own title.
     */
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    /**
     * Library and start tab travel in the arguments Bundle so they come back with the fragment;
     * putSerializable boxes the position as an Integer, which getInt in onCreate reads back.
     */
    public static TabContainerFragment newInstance(Library library, int position) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("library", library);
        arguments.putSerializable("position", position);
        TabContainerFragment fragment = new TabContainerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets; a fragment built without them throws a
        // NullPointerException here.
        mLibrary = (Library) getArguments().getSerializable("library");
        mSelectedPosition = getArguments().getInt("position");
        mBackgroundHelper = new BackgroundHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_container, container, false);
        // Must run before any bound field is used below, since it fills them from rootView.
        ButterKnife.bind(this, rootView);

        // D-pad routing for the whole content frame; a null result leaves the choice to the
        // default focus search.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // If Langauge is RTL, change DIRECTION_LEFT and DIRECTION_RIGHT.
                boolean isRtl = ViewCompat.getLayoutDirection(focused) == ViewCompat.LAYOUT_DIRECTION_RTL;
                // forwardDirection is FOCUS_LEFT in left-to-right layouts and FOCUS_RIGHT in
                // right-to-left ones.
                int forwardDirection = View.FOCUS_LEFT;
                if (isRtl) {
                    forwardDirection = View.FOCUS_RIGHT;
                }

                // Down from a tab goes straight into the content's vertical grid; when the content
                // is neither fragment type, nextFocus stays null.
                if (direction == View.FOCUS_DOWN) {
                    if (focused instanceof Tab) {
                        View nextFocus = null;
                        if (mContentFragment instanceof VideoGridFragment) {
                            nextFocus = ((VideoGridFragment) mContentFragment).getVerticalGridView();
                        } else if (mContentFragment instanceof TimelineRowsFragment) {
                            nextFocus = ((TimelineRowsFragment) mContentFragment).getVerticalGridView();
                        }
                        return nextFocus;
                    }
                }

                // On up or the forward side, a card jumps to the tab strip only while it is
                // visible (TitleListener can hide it), and a tab jumps to the tool bar.
                if (direction == View.FOCUS_UP || direction == forwardDirection) {
                    // From a card move to the visible tabs; from a tab move to the tool bar.
                    if (focused instanceof CustomImageCardView && mTabLayout.getVisibility() == View.VISIBLE) {
                        return mTabLayout.focusSearch(focused, direction);
                    } else if (focused instanceof Tab) {
                        return mToolBar.focusSearch(focused, direction);
                    }
                }

                return null;
            }
        });

        // Tabs are added here, but none is selected until onActivityCreated calls selectTab.
        setupTabs();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the hosting browse fragment's title because this fragment draws its own header and
        // tool bar.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);
        setupTitleView();
        setupToolBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tab selections are handled by the listener set in setupTabs, whose call to refresh is
        // the only place content is put into tab_container.
        mTabLayout.selectTab(mSelectedPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mBackgroundHelper.clearBackgroundTask();
        super.onDestroy();
    }

    private void setupTitleView() {
        mBadgeView.setImageResource(getBadgeRes());
        mTitleView.setText(getLibrary().getTitle());
    }

    private void setupToolBar() {
        // The list is rebuilt on each call in the order search, filter, refresh, and the tool bar
        // focus listener relies on that order.
        toolBarItems = new ArrayList<>();

        SearchOrbView orb_search = (SearchOrbView) mToolBar.findViewById(R.id.orb_search);
        orb_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("library_id", mLibrary.getId());
                intent.putExtra("video_type", mLibrary.getType());
                startActivity(intent);
            }
        });
        orb_search.setOrbColors(new SearchOrbView.Colors(Color.BLACK));
        toolBarItems.add(orb_search);

        SearchOrbView orb_filter = (SearchOrbView) mToolBar.findViewById(R.id.orb_filter);
        orb_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen gets a fresh Library copy (id, video type, title) through the
                // FilterShareData singleton rather than Intent extras, so it has to be set before
                // startActivity.
                Library library = new Library(mLibrary.getId(), mLibrary.getVideoType(), mLibrary.getTitle());
                FilterShareData.getInstance().setLibrary(library);
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                startActivity(intent);
            }
        });
        orb_filter.setOrbColors(new SearchOrbView.Colors(Color.BLACK));
        toolBarItems.add(orb_filter);

        SearchOrbView orb_refresh = (SearchOrbView) mToolBar.findViewById(R.id.orb_refresh);
        orb_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the child up in tab_container instead of reading mContentFragment, and
                // forces a reload with refresh(true); other fragment types are ignored.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.tab_container);
                if (fragment instanceof VideoGridFragment) {
                    ((VideoGridFragment) fragment).refresh(true);
                } else if (fragment instanceof TimelineRowsFragment) {
                    ((TimelineRowsFragment) fragment).refresh(true);
                }
            }
        });
        orb_refresh.setOrbColors(new SearchOrbView.Colors(Color.BLACK));
        toolBarItems.add(orb_refresh);

        // Inside the tool bar, sideways moves step through toolBarItems by index and vertical
        // moves leave the bar.
        mToolBar.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // If Langauge is RTL, change DIRECTION_LEFT and DIRECTION_RIGHT.
                boolean isRtl = ViewCompat.getLayoutDirection(focused) == ViewCompat.LAYOUT_DIRECTION_RTL;
                int forwardDirection = View.FOCUS_LEFT, backwardDirection = View.FOCUS_RIGHT;
                if (isRtl) {
                    forwardDirection = View.FOCUS_RIGHT;
                    backwardDirection = View.FOCUS_LEFT;
                }

                if (direction == backwardDirection || direction == forwardDirection) {
                    // indexOf gives -1 when the focused view is not one of the orbs; a forward
                    // step then gives -2 and leaves the bar, while a backward step gives 0, the
                    // search orb.
                    int index = toolBarItems.indexOf(focused);
                    int destIndex;

                    if (direction == forwardDirection) {
                        destIndex = index - 1;
                    } else {
                        destIndex = index + 1;
                    }

                    // Left-to-right example with three orbs: LEFT on search (index 0) gives -1, so
                    // the bar's own focus search picks a view outside it; RIGHT on refresh (index
                    // 2) gives 3, past the end, so focus stays on refresh.
                    if (destIndex < 0) {
                        return mToolBar.focusSearch(direction);
                    } else if (destIndex >= toolBarItems.size()) {
                        return focused;
                    }
                    return toolBarItems.get(destIndex);
                } else {
                    // A vertical move from a view that is not an orb enters the bar at the search
                    // orb.
                    if (!(focused instanceof SearchOrbView))
                        return toolBarItems.get(0);

                    // Down from an orb returns the selected tab, which is null until a tab has
                    // been selected.
                    if (direction == View.FOCUS_DOWN)
                        return mCurrentSelectTab;

                    // Up from an orb is left to the parent's focus search.
                    return mToolBar.getParent().focusSearch(focused, direction);
                }
            }
        });
    }

    /**
     * Maps the video type to the header badge; any type not listed falls into the default branch
     * it shares with movie and gets the movie badge.
     */
    private int getBadgeRes() {
        String library = mLibrary.getVideoType();
        switch (library) {
            case "movie":
            default: {
                return R.drawable.icon_indicator_movie_l;
            }
            case "tvshow": {
                return R.drawable.icon_indicator_tv_l;
            }
            case "home_video": {
                return R.drawable.icon_indicator_home_video_l;
            }
            case "tv_record": {
                return R.drawable.icon_indicator_tv_recording_l;
            }
        }
    }

    /**
     * Builds a new content fragment for the current tab and swaps it into tab_container. The tab
     * tag holds the tab's string resource id: time_line selects TimelineRowsFragment, and every
     * other tag becomes the VideoGridFragment's category argument. Both get mTitleListener so they
     * can hide or show the header.
     */
    private void refresh(boolean needLoadRemoteData) {
        if (mCurrentSelectTab == null)
            return;

        // The cast needs the Integer tag that setupTabs stores on each tab.
        if ((int) mCurrentSelectTab.getTag() == R.string.time_line) {
            TimelineRowsFragment fragment = TimelineRowsFragment.newInstance(mLibrary);
            fragment.setTitleListener(mTitleListener);
            mContentFragment = fragment;
        } else {
            VideoGridFragment fragment = VideoGridFragment.newInstance(mLibrary, (Integer) mCurrentSelectTab.getTag());
            fragment.setTitleListener(mTitleListener);
            mContentFragment = fragment;
        }

        // replace removes the previous tab's fragment, so every selection starts a new instance
        // instead of reusing one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tab_container, mContentFragment)
                .commit();
    }

    /**
     * The tab list depends on the library type and, for home_video and tv_record, on Utils feature
     * checks. An unmatched type leaves tabs null, so no tab is added, though the listener is still
     * installed.
     */
    private void setupTabs() {
        int[] tabs = null;
        switch (mLibrary.getType()) {
            case "movie":
            case "tvshow": {
                tabs = new int[]{R.string.recently_added, R.string.recently_watched,
                        R.string.recently_released, R.string.all, R.string.by_folder};
                break;
            }
            case "home_video": {
                if (Utils.supportHomeVideoTimeline()) {
                    tabs = new int[]{R.string.recently_added, R.string.recently_watched,
                            R.string.time_line, R.string.all, R.string.by_folder};
                } else {
                    tabs = new int[]{R.string.recently_added, R.string.recently_watched,
                            R.string.recently_recorded, R.string.all, R.string.by_folder};
                }
                break;
            }
            case "tv_record": {
                if (Utils.supportByChannelOrProgram()) {
                    tabs = new int[]{R.string.recently_watched, R.string.all,
                            R.string.filter_by_channel, R.string.filter_by_program};
                } else {
                    tabs = new int[]{R.string.recently_watched, R.string.all};
                }
                break;
            }
        }
        if (tabs != null) {
            for (int tabString : tabs) {
                String title = getString(tabString);
                Tab tab = (Tab) View.inflate(getActivity(), R.layout.tab, null);
                // The string resource id is both the label source and the key refresh uses to
                // choose the content fragment.
                tab.setTag(tabString);
                tab.setText(title);
                mTabLayout.addTab(tab);
            }
        }
        // Add the tab selection listener
        mTabLayout.setOnTabSelectedListener(new TabSelectedListener());
    }

    private final class TabSelectedListener implements TabHost.OnTabSelectedListener {
        @Override
        public void onTabSelected(Tab tab, int position) {
            // Both fields are recorded before refresh, which reads mCurrentSelectTab.
            mCurrentSelectTab = tab;
            mSelectedPosition = position;
            refresh(false);
        }
    }

    @Override
    public void showTitle(boolean show) {
        // Header, tab strip and tool bar follow the branded title's visibility; GONE also frees
        // their space for the content.
        super.showTitle(show);
        if (show) {
            mHeader.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.VISIBLE);
            mToolBar.setVisibility(View.VISIBLE);
        } else {
            mHeader.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.GONE);
            mToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Given to each content fragment in refresh so it can collapse or restore the header area; the
     * tab strip is set directly, and showTitle applies the same state to all three views.
     */
    private TitleListener mTitleListener = new TitleListener() {
        @Override
        public void onShowTitle(boolean show) {
            showTitle(show);
            if (show) {
                mTabLayout.setVisibility(View.VISIBLE);
                showTitle(true);
            } else {
                mTabLayout.setVisibility(View.GONE);
                showTitle(false);
            }
        }
    };

    /**
     * True only when the content is a VideoGridFragment that handled the press itself; timeline
     * content or an empty container gives false, leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.tab_container);
        return fragment instanceof VideoGridFragment && ((VideoGridFragment) fragment).onBackPressed();
    }

    public Library getLibrary() {
        return mLibrary;
    }

    public interface TitleListener {
        void onShowTitle(boolean show);
    }
}
