/*
 * Shows one library's TV recordings in a tabbed pager with the tabs all, recently watched and,
 * when the server supports them, by channel and by program. The by-channel and by-program tabs
 * each switch between a group list and the video list of a chosen group. Choosing a group stores
 * it, sets that tab's GroupMode to VIDEO_LIST, retitles the toolbar, locks paging and makes the
 * adapter rebuild its pages; onBackPressed undoes this. The adapter returns POSITION_NONE, so
 * every notifyDataSetChanged recreates the pages from the current mode fields. The last scrolled
 * page is kept in shared preferences and restored when the view is next created.
 */
package com.zalvono.dsvideo.main.tvrecording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsvideo.BasicPagerFragment;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.RegisterPagerAdapter;
import com.zalvono.dsvideo.SortOptionFragment;
import com.zalvono.dsvideo.main.VideoListFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;

/**
 * Page indices used by the adapter; onBackPressed compares against the literal values 2 and 3,
 * which match the by-channel and by-program entries here.
 */
public class RecordingPagerFragment extends BasicPagerFragment implements ViewPager.OnPageChangeListener, Refreshable {
    public static final int TV_RECORD_PAGE_ALL = 0;
    public static final int TV_RECORD_JUST_WATCH = 1;
    public static final int TV_RECORD_BY_CHANNEL = 2;
    public static final int TV_RECORD_BY_PROGRAM = 3;

    /**
     * Page counts: the first two pages only, or all four when by-channel and by-program browsing
     * is supported.
     */
    private static final int TV_RECORD_PAGES_V1 = 2;
    private static final int TV_RECORD_PAGES_V2 = 4;

    private SharedPreferences mSettings;

    private RegisterPagerAdapter mAdapter;
    private LibraryListVo.Library mLibrary;
    private GroupVo.Group mChannelGroup;
    private GroupVo.Group mProgramGroup;
    /**
     * Each grouped tab starts on its group list, and returns to it when back is pressed.
     */
    private GroupMode mChannelGroupMode = GroupMode.GROUP_LIST;
    private GroupMode mProgramGroupMode = GroupMode.GROUP_LIST;

    /**
     * Passes the library through the fragment arguments, so it is restored when the system
     * recreates the fragment.
     */
    public static RecordingPagerFragment newInstance(LibraryListVo.Library library) {
        RecordingPagerFragment fragment = new RecordingPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Expects the "library" argument that newInstance puts in the arguments.
        mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");
        mSettings = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_pager, container, false);

        LockableViewPager viewPager = view.findViewById(R.id.pager);
        PageIndicator indicator = view.findViewById(R.id.indicator);
        // The pager and indicator are stored in the base class, where onActivityCreated reads them
        // back.
        setViewPager(viewPager);
        setPagerIndicator(indicator);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mAdapter = new TVRecordPagerAdapter(getChildFragmentManager());

        // Starts on the recently-watched page unless a saved index fits the current page count.
        // For example, a saved 3 with only 2 pages offered falls back to 1.
        int currentItem = 1;
        int savedIndex = mSettings.getInt("category_index", currentItem);
        if (savedIndex < mAdapter.getCount()) {
            currentItem = savedIndex;
        }

        final LockableViewPager pager = getViewPager();
        final PageIndicator pageIndicator = getPageIndicator();

        // The pager needs its adapter before the indicator is attached, because the indicator
        // reads pages from it.
        pager.setAdapter(mAdapter);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(this);

        pager.setCurrentItem(currentItem);
        onPageSelected(currentItem);
    }

    /**
     * Returns true when back was used to leave a group's video list, and false to let the caller
     * handle it. Paging is unlocked again because updatePagerContent locked it.
     */
    public boolean onBackPressed() {
        if (getViewPager().getCurrentItem() == 2 && mChannelGroupMode == GroupMode.VIDEO_LIST) {
            mChannelGroupMode = GroupMode.GROUP_LIST;
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        } else if (getViewPager().getCurrentItem() == 3 && mProgramGroupMode == GroupMode.VIDEO_LIST) {
            mProgramGroupMode = GroupMode.GROUP_LIST;
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        }
        return false;
    }

    /**
     * Builds a plain video list for the library, with no group title.
     */
    private Fragment getFragmentByNavigationMode(String navigationType) {
        return VideoListFragment.newInstance(mLibrary, navigationType, false, null, false, null);
    }

    /**
     * Mode 0 builds the channel group list and mode 1 the program group list. Any other mode gives
     * an empty Fragment. The callback records the chosen group and switches that tab to VIDEO_LIST
     * before the rebuild.
     */
    private Fragment getTVRecordingFragment(int mode) {
        return mode == 0 ? TVRecordingFragment.newInstance(group -> {
            mChannelGroup = group;
            mChannelGroupMode = GroupMode.VIDEO_LIST;
            updatePagerContent(group.getTitle());
        }, mode) : 1 == mode ? TVRecordingFragment.newInstance(group -> {
            mProgramGroup = group;
            mProgramGroupMode = GroupMode.VIDEO_LIST;
            updatePagerContent(group.getTitle());
        }, mode) : new Fragment();
    }

    /**
     * Locks paging so the user stays in the chosen group. notifyDataSetChanged then rebuilds every
     * page, and getItem picks the video list because the mode was set first.
     */
    private void updatePagerContent(String title) {
        setToolBarTitle(title);
        getBasicActivity().supportInvalidateOptionsMenu();
        disableViewPager();
        mAdapter.notifyDataSetChanged();
    }

    private void setToolBarTitle(String title) {
        setTitle(title);
        getBasicActivity().setDisplayShowTitleEnabled(true);
    }

    /**
     * A null group yields an empty Fragment instead of a list.
     */
    private Fragment getCollectionVideoListFragment(GroupVo.Group group, String navigationType) {
        if (group == null) return new Fragment();
        return VideoListFragment.newInstance(mLibrary, navigationType, false, null, false, group.getTitle());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Saves the scrolled-to position on every scroll callback, so the stored index follows the
        // page the user last scrolled to.
        mSettings.edit().putInt("category_index", position).apply();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort item is added hidden and never shown as an action.
        menu.add(0, R.id.menu_sort_options, 0, R.string.sort_option);
        menu.findItem(R.id.menu_sort_options)
                .setIcon(R.drawable.tool_sorting)
                .setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort item is consumed even when sorting is unavailable, so it never reaches the
        // superclass.
        if (item.getItemId() == R.id.menu_sort_options) {
            if (isShowSort()) {
                showSortOptionFragment();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorting needs version 2 or higher of the video API. If the version lookup throws
     * IOException, it stays at 1 and sorting is not shown.
     */
    private boolean isShowSort() {
        int apiVer = 1;
        try {
            apiVer = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Video") >= 2 ? 2 : 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !(apiVer < 2);
    }

    private void showSortOptionFragment() {
        SortOptionFragment sortOptionFragment = SortOptionFragment.newInstance(mLibrary.getVideoType());
        // A changed sort rule triggers a refresh that clears the cache, so the lists reload in the
        // new order.
        sortOptionFragment.setOnSortRuleChangeListener(() -> refresh(true));
        sortOptionFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void refresh(boolean clearCache) {
        // Clears the shared cache before the pages are rebuilt, so the new fragments cannot reuse
        // stale results.
        if (clearCache) CacheManager.getInstance().clear();
        mAdapter.notifyDataSetChanged();
    }

    private class TVRecordPagerAdapter extends RegisterPagerAdapter {

        public TVRecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four pages when the server supports by-channel or by-program browsing, otherwise
            // two.
            return ConnectionManager.isSupportByChannelOrProgram() ? TV_RECORD_PAGES_V2 : TV_RECORD_PAGES_V1;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the four known pages get an empty Fragment.
            Fragment fragmentItem = new Fragment();
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    fragmentItem = getFragmentByNavigationMode("ALL");
                    break;
                case TV_RECORD_JUST_WATCH:
                    fragmentItem = getFragmentByNavigationMode("JUST_WATCH");
                    break;
                case TV_RECORD_BY_CHANNEL:
                    fragmentItem = mChannelGroupMode == GroupMode.GROUP_LIST ? getTVRecordingFragment(0) : getCollectionVideoListFragment(mChannelGroup, "RECORDING_BY_CHANNEL");
                    break;
                case TV_RECORD_BY_PROGRAM:
                    fragmentItem = mProgramGroupMode == GroupMode.GROUP_LIST ? getTVRecordingFragment(1) : getCollectionVideoListFragment(mProgramGroup, "RECORDING_BY_PROGRAM");
                    break;
                default:
                    break;
            }
            return fragmentItem;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Unknown positions get an empty title.
            String pageTitle = "";
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    pageTitle = getString(R.string.category_all);
                    break;
                case TV_RECORD_JUST_WATCH:
                    pageTitle = getString(R.string.recently_watched);
                    break;
                case TV_RECORD_BY_CHANNEL:
                    pageTitle = getString(R.string.category_by_channel);
                    break;
                case TV_RECORD_BY_PROGRAM:
                    pageTitle = getString(R.string.category_by_program);
                    break;
            }
            return pageTitle;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on each
            // notifyDataSetChanged, which is how mode switches take effect.
            return POSITION_NONE;
        }

    }

    /**
     * Which view a grouped tab shows: the list of groups or the videos inside the chosen group.
     */
    public enum GroupMode{
        GROUP_LIST,
        VIDEO_LIST
    }
}
