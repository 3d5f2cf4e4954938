/*
 * Hosts a pager of video category tabs for one library: all videos, by folder, recently added,
 * recently watched and, only when the server's movie API is version 2 or later, a fifth tab.
 * onCreate reads the library from the arguments and probes the API version, which fixes the page
 * count. onActivityCreated then builds the adapter and restores the last tab from preferences. On
 * the folder tab, onFolderChange pushes the folder being left onto a stack and locks paging, and
 * onBackPressed pops it until the stack empties and then unlocks. Each adapter change rebuilds
 * every page, because getItemPosition always reports POSITION_NONE.
 */
package com.zalvono.dsvideo.main;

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
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsvideo.BasicPagerFragment;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.SortOptionFragment;
import com.zalvono.dsvideo.main.folder.FolderContent;
import com.zalvono.dsvideo.main.folder.FolderContentListFragment;
import com.zalvono.dsvideo.main.folder.PositionRecordItem;
import com.zalvono.dsvideo.main.timeline.TimelineFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.Stack;

public class VideoPagerFragment extends BasicPagerFragment
        implements ViewPager.OnPageChangeListener, Refreshable, FolderContentListFragment.OnFolderChangeListener {

    /**
     * Page counts with and without the fifth tab; getCount chooses between them by API version.
     */
    private static final int NORMAL_PAGES = 5;
    private static final int NO_RECENTLY_RELEASE_PAGES = 4;

    /**
     * Tab indices shared by getItem and getPageTitle; PAGE_RECENTLY_RELEASE is reachable only when
     * getCount returns NORMAL_PAGES.
     */
    public static final int PAGE_ALL            = 0;
    public static final int PAGE_FOLDER         = 1;
    public static final int PAGE_JUST_ADD       = 2;
    public static final int PAGE_JUST_WATCH     = 3;
    public static final int PAGE_RECENTLY_RELEASE = 4;

    private LibraryListVo.Library mLibrary;
    private FragmentStatePagerAdapter mAdapter;
    /**
     * Folders above the current one on the folder tab, each paired with the scroll position
     * recorded when it was left; an empty stack means the root folder is showing.
     */
    private final Stack<FolderStackItem> mFolderStack = new Stack<>();
    /**
     * Folder now shown on the folder tab; a null folder stands for the root, whose id and name
     * both read as empty strings.
     */
    private FolderStackItem mCurrentFolderItem;
    private SharedPreferences mSettings;
    private boolean mSupportHomeVideoTimeline;
    /**
     * Held at 1 or 2 and read by getCount, so it must be set before the adapter is built in
     * onActivityCreated.
     */
    private int mVideoApiVersion = 1;

    public static VideoPagerFragment newInstance(LibraryListVo.Library library) {
        VideoPagerFragment fragment = new VideoPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");
        }

        try {
            // Any reported version below 2 becomes 1 and anything higher becomes 2, e.g. 3 gives 2
            // and 0 gives 1; an IOException also leaves 1, giving four pages.
            mVideoApiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            mVideoApiVersion = mVideoApiVersion < 2 ? 1 : 2;
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }
        // Starts at the root folder with a fresh position record.
        mCurrentFolderItem = new FolderStackItem(null);
        mSettings = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mSupportHomeVideoTimeline = Utils.isSupportHomeVideoTimeline();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_pager, container, false);

        LockableViewPager viewPager = view.findViewById(R.id.pager);
        PageIndicator pageIndicator = view.findViewById(R.id.indicator);

        setViewPager(viewPager);
        setPagerIndicator(pageIndicator);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new GeneralPagerAdapter(getChildFragmentManager());

        // The saved tab defaults to recently added; an index of 4 saved while five pages existed
        // is out of range when only four exist, so it falls back to PAGE_JUST_ADD.
        int index = mSettings.getInt("category_index", PAGE_JUST_ADD);
        if (index >= mAdapter.getCount()) {
            index = PAGE_JUST_ADD;
        }

        LockableViewPager viewPager = getViewPager();
        PageIndicator pageIndicator = getPageIndicator();
        viewPager.setAdapter(mAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(this);

        viewPager.setCurrentItem(index);
        onPageSelected(index);
    }

    private Fragment getFragmentByNavigationMode(String mode) {
        return VideoListFragment.newInstance(mLibrary, mode, false, null, false, null);
    }

    /**
     * The folder tab is built from the current folder and its saved position, and the finally
     * block then swaps in a fresh record, so a restored position is handed out once and a later
     * rebuild of the same folder starts fresh.
     */
    private Fragment getFolderContentFragment() {
        try {
            return FolderContentListFragment.newInstance(
                    mLibrary,
                    mCurrentFolderItem.getFolderId(),
                    mCurrentFolderItem.record,
                    this
            );
        } finally {
            mCurrentFolderItem.record = new PositionRecordItem();
        }
    }

    /**
     * Consumes back only on the folder tab with folders on the stack. When the pop reaches the
     * root, popStack has set an empty title from the null folder, so the library title is restored
     * here and paging unlocked.
     */
    public boolean onBackPressed() {
        final LockableViewPager viewPager = getViewPager();
        if (viewPager.getCurrentItem() == 1 && mFolderStack.size() > 0) {
            popStack();
            if (mFolderStack.size() == 0) {
                enableViewPager();
                setTitle(mLibrary.getTitle());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Saves on every scroll callback, where position is the leftmost visible page; this is the
        // index onActivityCreated restores next time.
        mSettings.edit().putInt("category_index", position).apply();
    }

    @Override
    public void onPageSelected(int position) {
        //intentionally left blank
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //intentionally left blank
    }

    @Override
    public void refresh(boolean reload) {
        // A reload clears the whole cache so pages fetch again; in either case
        // notifyDataSetChanged recreates every page because of POSITION_NONE.
        if (reload) {
            CacheManager.getInstance().clear();
        }
        mAdapter.notifyDataSetChanged();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_options) {
            // The click is consumed even when the server cannot sort, in which case nothing opens.
            if (isShowSort()) {
                showSortOptionFragment();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFolderChange(FolderContent folder, PositionRecordItem record) {
        // The folder being left is pushed with the position its list reported, the new folder
        // becomes current with a fresh record, and pages are rebuilt so the folder tab shows it;
        // paging is locked so a swipe cannot leave a nested folder.
        mFolderStack.push(new FolderStackItem(mCurrentFolderItem.getFolderContent(), record));
        mCurrentFolderItem = new FolderStackItem(folder);
        setTitle(folder.getTitle());
        mAdapter.notifyDataSetChanged();
        disableViewPager();
    }

    /**
     * Asks the server for its video API version on every call; sorting is offered only from
     * version 2, and an IOException leaves 1, so it returns false.
     */
    private boolean isShowSort() {
        int videoVersion = 1;
        try {
            videoVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Video");
            videoVersion = videoVersion >= 2 ? 2 : 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoVersion >= 2;
    }

    private void showSortOptionFragment() {
        SortOptionFragment fragment = SortOptionFragment.newInstance(mLibrary.getVideoType());
        fragment.setOnSortRuleChangeListener(new SortOptionFragment.OnSortRuleChangeListener() {
            @Override
            public void onSortRuleChange() {
                // A sort rule change clears the cache and rebuilds every page.
                refresh(true);
            }
        });
        fragment.show(getFragmentManager(), null);
    }

    /**
     * The parent becomes current together with the record pushed when it was left, so
     * getFolderContentFragment restores that scroll position.
     */
    private void popStack() {
        if (!mFolderStack.isEmpty()) {
            mCurrentFolderItem = mFolderStack.pop();
            setTitle(mCurrentFolderItem.getFolderName());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One folder-tab location: a folder, null for the root, and the list position to restore when
     * it is shown again.
     */
    public static class FolderStackItem {

        private final FolderContent folder;

        /**
         * Not final: getFolderContentFragment replaces it with a fresh record after each use.
         */
        private PositionRecordItem record;

        public FolderStackItem(FolderContent folder) {
            this.folder = folder;
            record = new PositionRecordItem();
        }

        public FolderStackItem(FolderContent folder, PositionRecordItem record) {
            this.folder = folder;
            this.record = record;
        }

        public FolderContent getFolderContent() {
            return folder;
        }

        public String getFolderName() {
            if (folder == null)
                return "";
            return folder.getTitle();
        }

        public String getFolderId() {
            if (folder == null)
                return "";
            return folder.getId();
        }
    }

    private class GeneralPagerAdapter extends FragmentStatePagerAdapter {

        public GeneralPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mVideoApiVersion >= 2 ? NORMAL_PAGES : NO_RECENTLY_RELEASE_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the known tabs yield an empty Fragment.
            Fragment fragment = new Fragment();
            switch (position) {
                case PAGE_ALL:
                    fragment = getFragmentByNavigationMode("ALL");
                    break;
                case PAGE_FOLDER:
                    fragment = getFolderContentFragment();
                    break;
                case PAGE_JUST_ADD:
                    fragment = getFragmentByNavigationMode("JUST_ADD");
                    break;
                case PAGE_JUST_WATCH:
                    fragment = getFragmentByNavigationMode("JUST_WATCH");
                    break;
                case PAGE_RECENTLY_RELEASE:
                    // The timeline is used only for home video libraries when timelines are
                    // supported; all other libraries get the just-released list.
                    if (mLibrary.getVideoType() == Common.VideoType.HOME_VIDEO && mSupportHomeVideoTimeline) {
                        fragment = TimelineFragment.newInstance(mLibrary);
                    } else {
                        fragment = getFragmentByNavigationMode("JUST_RELEASE");
                    }
                    break;
                default:
                    break;

            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case PAGE_ALL:
                    title = getString(R.string.category_all);
                    break;
                case PAGE_FOLDER:
                    title = getString(R.string.category_by_folder);
                    break;
                case PAGE_JUST_ADD:
                    title = getString(R.string.category_recently_added);
                    break;
                case PAGE_JUST_WATCH:
                    title = getString(R.string.recently_watched);
                    break;
                case PAGE_RECENTLY_RELEASE:
                    // Mirrors the choice in getItem, but home video without timeline support is
                    // labeled as recently recorded.
                    if (mLibrary.getVideoType() == Common.VideoType.HOME_VIDEO) {
                        if (mSupportHomeVideoTimeline) {
                            title = getString(R.string.time_line);
                        } else {
                            title = getString(R.string.category_recently_record);
                        }
                    } else {
                        title = getString(R.string.recently_released);
                    }
                    break;
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, which is how folder changes and refreshes reach the folder
            // tab.
            return POSITION_NONE;
        }
    }
}
