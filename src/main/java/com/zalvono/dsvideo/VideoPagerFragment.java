/*
 * Shows one video library as swipeable category pages in a lockable view pager, one page of which
 * browses folders and keeps its own history. The library arrives through fragment arguments.
 * onCreate asks the server for the highest movie API version, and that version decides whether a
 * fifth page exists. onActivityCreated builds the adapter, restores the last saved page and
 * connects the indicator. Opening a folder pushes the current folder onto a stack, locks paging
 * and rebuilds the pages. Back presses pop that stack and unlock paging once it is empty, while
 * refresh and sort changes drop saved scroll states and rebuild every page.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.folder.FolderContentListFragment;
import com.zalvono.dsvideo.folder.FolderGridFragment;
import com.zalvono.dsvideo.folder.FolderSectionListFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.Stack;

public class VideoPagerFragment extends BasicPagerFragment implements ViewPager.OnPageChangeListener, Refreshable, FolderContentListFragment.OnFolderChangeListener {
    /**
     * Page indices; getItem and getPageTitle switch on these same values, so the order of pages
     * depends on them.
     */
    public static final int PAGE_ALL = 0;
    public static final int PAGE_FOLDER = 1;
    public static final int PAGE_JUST_ADD = 2;
    public static final int PAGE_JUST_WATCH = 3;
    public static final int PAGE_RECENTLY_RELEASE = 4;

    /**
     * Page counts returned by getCount: with four pages PAGE_RECENTLY_RELEASE (index 4) is left
     * out, with five it is included.
     */
    private static final int NO_RECENTLY_RELEASE_PAGES = 4;
    private static final int NORMAL_PAGES = 5;

    /**
     * Parent folders of the folder page, each paired with the list state to restore on return; an
     * empty stack means the folder page is at its starting level.
     */
    private Stack<FolderStackItem> mFolderStack = new Stack<FolderStackItem>();
    private SharedPreferences mSettings;
    private FragmentStatePagerAdapter mAdapter;
    private boolean mIsLargeScreen;
    private LibraryListVo.Library mLibrary;
    // whether the home video timeline is supported
    private boolean mSupportHomeVideoTimeline;

    /**
     * Folder shown on the folder page; it starts with a null folder, for which getFolderId and
     * getFolderName both return an empty string.
     */
    private FolderStackItem mCurrentFolderItem;

    /**
     * Set to 2 when the movie API reports version 2 or higher and to 1 otherwise; getCount reads
     * it to decide between four and five pages.
     */
    private int mVideoApiVersion = 1;

    /**
     * Pairs a folder with its saved list view state; refresh nulls listViewState directly so
     * rebuilt pages do not restore an old position.
     */
    public class FolderStackItem {
        private FolderContentVo.FolderContent folder;
        private Parcelable listViewState;

        public FolderStackItem(FolderContentVo.FolderContent folder, Parcelable listViewState) {
            this.folder = folder;
            this.listViewState = listViewState;
        }

        public FolderContentVo.FolderContent getFolderContent() {
            return folder;
        }

        public String getFolderName() {
            if (folder == null) {
                return "";
            }
            return folder.getTitle();
        }

        public String getFolderId() {
            if (folder == null) {
                return "";
            }
            return folder.getId();
        }


        public Parcelable getListViewState() {
            return listViewState;
        }
    }

    /**
     * The library is stored under the "library" key, which onCreate reads back; keeping it in the
     * arguments lets it survive when the fragment is recreated.
     */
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
        // Depends on the fragment having been created through newInstance, since otherwise there
        // are no arguments to read the library from.
        mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");;
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
        try {
            // A failed version query falls back to 1, which leaves the pager with four pages.
            mVideoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie") < 2)? 1 : 2;
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }
        mCurrentFolderItem = new FolderStackItem(null, null);
        // Same preferences file that onPageScrolled writes "category_index" to and
        // onActivityCreated reads it from.
        mSettings = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mSupportHomeVideoTimeline = Utils.isSupportHomeVideoTimeline();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_pager, container, false);
        LockableViewPager viewPager = (LockableViewPager) root.findViewById(R.id.pager);
        PageIndicator pageIndicator = (PageIndicator) root.findViewById(R.id.indicator);
        // Only the views are kept here; the adapter is attached later in onActivityCreated.
        setViewPager(viewPager);
        setPagerIndicator(pageIndicator);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLibrary.getVideoType();

        mAdapter = new GeneralPagerAdapter(getChildFragmentManager());
        // Restores the last page, defaulting to PAGE_JUST_ADD. Example: a saved 4 with API version
        // 1 gives a count of 4, so 4 >= 4 and the page falls back to 2.
        int selectedIndex = mSettings.getInt("category_index", PAGE_JUST_ADD);
        if (selectedIndex >= mAdapter.getCount())
            selectedIndex = PAGE_JUST_ADD;

        LockableViewPager viewPager = getViewPager();
        PageIndicator mIndicator = getPageIndicator();
        viewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(viewPager);
        // Page events are registered on the indicator rather than the pager, so they reach this
        // fragment through the indicator.
        mIndicator.setOnPageChangeListener(this);
        viewPager.setCurrentItem(selectedIndex);
        onPageSelected(selectedIndex);
    }

    /**
     * Picks a grid or list page from the global navigation mode; in list mode, large screens get a
     * two-column grid. Any other mode returns null.
     */
    private Fragment getFragmentByNavigationMode(String type) {
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            return ThumbnailGridFragment.newInstance(mLibrary, type, false, null, false, null);
        } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
            if (mIsLargeScreen)
                return TwoColumnGridFragment.newInstance(mLibrary, type, false, null, false, null);
            else
                return ThumbnailListFragment.newInstance(mLibrary, type, false, null, false, null);
        } else
            return null;

    }

    /**
     * Builds the folder page from the current folder's id and saved list state, passing this
     * fragment as the listener that receives onFolderChange.
     */
    private Fragment getFolderContentFragment() {
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            return FolderGridFragment.newInstance(mLibrary, mCurrentFolderItem.getFolderId(),
                    mCurrentFolderItem.getListViewState(), this);
        } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
            return FolderSectionListFragment.newInstance(mLibrary, mCurrentFolderItem.getFolderId(),
                    mCurrentFolderItem.getListViewState(), this);
        } else
            return null;
    }

    /**
     * Consumes back only on the folder page with a non-empty history and returns true. When the
     * last entry is popped, paging is unlocked and the library title comes back. It returns false
     * otherwise so the caller handles back.
     */
    public boolean onBackPressed() {
        if (getViewPager().getCurrentItem() == PAGE_FOLDER && mFolderStack.size() > 0) {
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
        // The position is written on every scroll callback; this is the value onActivityCreated
        // restores as the starting page.
        mSettings.edit().putInt("category_index", position).apply();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void refresh(boolean clearCache) {
        // Clears the cache only when asked; clearing the saved list states below makes rebuilt
        // pages start fresh either way.
        if (clearCache)
            CacheManager.getInstance().clear();

        mCurrentFolderItem.listViewState = null;
        for (FolderStackItem item : mFolderStack)
            item.listViewState = null;
        // Rebuilds every page, because getItemPosition returns POSITION_NONE for all of them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort item is added hidden and is never shown as an action.
        menu.add(0, R.id.menu_sort_options, 0, R.string.sort_option);
        menu.findItem(R.id.menu_sort_options)
                .setIcon(R.drawable.tool_sorting)
                .setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_sort_options:
                // The sort dialog opens only when isShowSort passes, yet the item is reported as
                // handled in both cases.
                if (isShowSort()) {
                    showSortOptionFragment();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onFolderChange(FolderContentVo.FolderContent newFolderContent, Parcelable listViewState) {
        // The outgoing folder is saved with the list state the child passed, so backing out
        // restores its scroll; the new folder starts with no saved state.
        mFolderStack.push(new FolderStackItem(mCurrentFolderItem.getFolderContent(), listViewState));
        mCurrentFolderItem = new FolderStackItem(newFolderContent, null);
        setTitle(newFolderContent.getTitle());
        mAdapter.notifyDataSetChanged();
        // Locking the pager keeps swipes from leaving the folder page while there is history to go
        // back through.
        disableViewPager();
    }

    /**
     * Queries the video API rather than the movie API used in onCreate, on every call; an
     * IOException counts as version 1 and hides sorting.
     */
    private boolean isShowSort() {
        int videoApiVersion;
        try {
            videoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Video") < 2)? 1 : 2;
        } catch (IOException e) {
            videoApiVersion = 1;
            e.printStackTrace();
        }
        if (videoApiVersion < 2)
            return false;

        return true;
    }

    private void showSortOptionFragment() {
        SortOptionFragment fragment = SortOptionFragment.newInstance(mLibrary.getVideoType());
        fragment.setOnSortRuleChangeListener(new SortOptionFragment.OnSortRuleChangeListener() {
            @Override
            public void onSortRuleChange() {
                // A sort rule change refreshes with the cache cleared so lists are fetched again
                // under the new order.
                VideoPagerFragment.this.refresh(true);
            }
        });
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, each notifyDataSetChanged recreates the
     * pages, so the folder page picks up the new mCurrentFolderItem.
     */
    private class GeneralPagerAdapter extends FragmentStatePagerAdapter {
        public GeneralPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An empty fragment is returned for positions outside the switch; the helper branches
            // can still return null for an unmatched navigation mode.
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
                    // The timeline page is used only for home video libraries with timeline
                    // support; every other case shows a "JUST_RELEASE" list.
                    if (mLibrary.getVideoType() == Common.VideoType.HOME_VIDEO && mSupportHomeVideoTimeline)
                        fragment = TimelineRecyclerGridFragment.newInstance(mLibrary);
                    else
                        fragment = getFragmentByNavigationMode("JUST_RELEASE");
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (mVideoApiVersion >= 2) {
                return NORMAL_PAGES;
            } else {
                return NO_RECENTLY_RELEASE_PAGES;
            }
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
                    // Titles follow the same conditions as getItem: home video with timeline
                    // support gets the timeline title, home video without it gets recently
                    // recorded, and other types get recently released.
                    if (mLibrary.getVideoType() == Common.VideoType.HOME_VIDEO)
                        if (mSupportHomeVideoTimeline)
                            title = getString(R.string.time_line);
                        else
                            title = getString(R.string.category_recently_record);
                    else
                        title = getString(R.string.recently_released);
                    break;
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Restores the previous folder and its title. The starting level's title is an empty string,
     * which onBackPressed replaces with the library title. An empty stack only rebuilds the pages.
     */
    private void popStack() {
        if (!mFolderStack.isEmpty()) {
            mCurrentFolderItem = mFolderStack.pop();
            setTitle(mCurrentFolderItem.getFolderName());
        }
        mAdapter.notifyDataSetChanged();
    }
}
