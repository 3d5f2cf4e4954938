/*
 * Hosts the TV recording tabs in a lockable ViewPager: all recordings, recently watched and, when
 * the server supports it, tabs by channel and by program. The last two tabs each switch between a
 * group list and the videos of one chosen group, and fields here hold each tab's mode, chosen
 * group and saved scroll state. A group click, a back press or a refresh changes these fields and
 * then calls notifyDataSetChanged. Because the adapter reports POSITION_NONE, every page is then
 * rebuilt and getItem reads the new mode. The chosen tab index is kept in preferences for the next
 * start, and swiping is locked while a group's videos are shown.
 */
package com.zalvono.dsvideo.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.BasicPagerFragment;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.RegisterPagerAdapter;
import com.zalvono.dsvideo.SortOptionFragment;
import com.zalvono.dsvideo.ThumbnailGridFragment;
import com.zalvono.dsvideo.ThumbnailListFragment;
import com.zalvono.dsvideo.TwoColumnGridFragment;
import com.zalvono.dsvideo.VideoListFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;

public class RecordingPagerFragment extends BasicPagerFragment implements ViewPager.OnPageChangeListener, Refreshable {

    /**
     * GROUP_LIST shows a tab's groups; VIDEO_LIST shows the videos of the one group stored for
     * that tab.
     */
    public enum GroupMode {
        GROUP_LIST, VIDEO_LIST;
    }
    /**
     * These indexes are also adapter positions, so their order is the tab order.
     */
    public static final int TV_RECORD_PAGE_ALL = 0;
    public static final int TV_RECORD_JUST_WATCH = 1;
    public static final int TV_RECORD_BY_CHANNEL = 2;
    public static final int TV_RECORD_BY_PROGRAM = 3;
    /**
     * With the V1 count only the first two tabs exist, and the channel and program indexes fall
     * outside the pager.
     */
    private static final int TV_RECORD_PAGES_V1 = 2;
    private static final int TV_RECORD_PAGES_V2 = 4;

    private LibraryListVo.Library mLibrary;
    private RegisterPagerAdapter mAdapter;
    private boolean mIsLargeScreen;
    private SharedPreferences mSettings;

    /**
     * Both grouped tabs start on their group lists; the mode fields live here because the pages
     * themselves are recreated on every rebuild.
     */
    private GroupMode mChannelGroupMode = GroupMode.GROUP_LIST;
    private GroupMode mProgramGroupMode = GroupMode.GROUP_LIST;
    private GroupVo.Group mChannelGroup;
    private GroupVo.Group mProgramGroup;
    /**
     * Handed to new group fragments so a rebuilt list can return to its earlier scroll position;
     * updated on a group click and before a refresh.
     */
    private Parcelable mChannelGroupListViewState;
    private Parcelable mProgramGroupListViewState;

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
        mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
        // Mode 0 is Context.MODE_PRIVATE.
        mSettings = getActivity().getSharedPreferences("Preference", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_pager, container, false);
        LockableViewPager pager = (LockableViewPager) view.findViewById(R.id.pager);
        PageIndicator indicator = (PageIndicator) view.findViewById(R.id.indicator);

        setViewPager(pager);
        setPagerIndicator(indicator);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new TVRecordPagerAdapter(getChildFragmentManager());

        // When no tab has been stored yet, the pager opens on recently watched.
        int idx = mSettings.getInt("category_index", TV_RECORD_JUST_WATCH);

        // For example, a stored 3 with only 2 pages falls back to 1.
        if (idx >= mAdapter.getCount()) {//stored index may exceed the current page count
            idx = TV_RECORD_JUST_WATCH;
        }

        LockableViewPager pager = getViewPager();
        PageIndicator indicator = getPageIndicator();

        pager.setAdapter(mAdapter);
        indicator.setViewPager(pager);
        // Page changes are registered through the indicator, which is bound to the pager on the
        // line above.
        indicator.setOnPageChangeListener(this);
        pager.setCurrentItem(idx);
        // Called directly for the starting page, since no swipe has happened yet; its body is
        // empty here.
        onPageSelected(idx);

    }

    /**
     * Returns true when back only takes the current grouped tab from a group's videos back to its
     * group list, so the caller should do nothing more; otherwise it returns false and changes
     * nothing.
     */
    public boolean onBackPressed() {
        if(getViewPager().getCurrentItem() == TV_RECORD_BY_CHANNEL && mChannelGroupMode == GroupMode.VIDEO_LIST) {
            mChannelGroupMode = GroupMode.GROUP_LIST;
            // updatePagerContent locks the pager, so enableViewPager has to come after it to leave
            // swiping unlocked.
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        }
        if(getViewPager().getCurrentItem() == TV_RECORD_BY_PROGRAM && mProgramGroupMode == GroupMode.VIDEO_LIST) {
            mProgramGroupMode = GroupMode.GROUP_LIST;
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly while the pager moves, so the last write is the page it settled on;
        // apply saves asynchronously.
        mSettings.edit().putInt("category_index", position).apply();
    }

    @Override
    public void onPageSelected(int currentIndex) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * View pagerAdapter
     */
    private class TVRecordPagerAdapter extends RegisterPagerAdapter {

        public TVRecordPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the four constants gets an empty title.
            String title = "";
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    title = getString(R.string.category_all);
                    break;
                case TV_RECORD_JUST_WATCH:
                    title = getString(R.string.recently_watched);
                    break;
                case TV_RECORD_BY_CHANNEL:
                    title = getString(R.string.category_by_channel);
                    break;
                case TV_RECORD_BY_PROGRAM:
                    title = getString(R.string.category_by_program);
                    break;
                default:
                    break;

            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, which
            // is how a mode change reaches getItem.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // A blank Fragment is returned for any position without a case.
            Fragment fragment = new Fragment();
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    fragment = getFragmentByNavigationMode("ALL");
                    break;
                case TV_RECORD_JUST_WATCH:
                    fragment = getFragmentByNavigationMode("JUST_WATCH");
                    break;
                case TV_RECORD_BY_CHANNEL:
                    // Channel tab: a grid or list of groups chosen by navigation mode, or the
                    // videos of mChannelGroup once a group is clicked; type 0 selects the channel
                    // grouping.
                    fragment = mChannelGroupMode == GroupMode.GROUP_LIST ?
                            Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID ? getGroupGridFragment(0) : getGroupListFragment(0) :
                            getCollectionVideoListFragment(mChannelGroup, "RECORDING_BY_CHANNEL");

                    break;
                case TV_RECORD_BY_PROGRAM:
                    // The program tab mirrors the channel tab, using type 1 and the program
                    // fields.
                    fragment = mProgramGroupMode == GroupMode.GROUP_LIST ?
                            Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID ? getGroupGridFragment(1) : getGroupListFragment(1) :
                             getCollectionVideoListFragment(mProgramGroup, "RECORDING_BY_PROGRAM");
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // There are four tabs only when ConnectionManager reports support for channel and
            // program grouping, and two otherwise.
            return ConnectionManager.isSupportByChannelOrProgram() ? TV_RECORD_PAGES_V2 : TV_RECORD_PAGES_V1;
        }

    }

    /**
     * Builds the all or recently watched page; in thumbnail list mode a large screen gets a
     * two-column grid.
     */
    private Fragment getFragmentByNavigationMode(String pageName) {
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            return ThumbnailGridFragment.newInstance(mLibrary, pageName, false, null, false, null);
        } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
            if(mIsLargeScreen) {
                return TwoColumnGridFragment.newInstance(mLibrary, pageName, false, null, false, null);
            } else {
                return ThumbnailListFragment.newInstance(mLibrary, pageName, false, null, false, null);
            }
        }
        return null;
    }

    private Fragment getGroupListFragment(int type) {
        // The type becomes the loader's apiType, and each callback writes only the channel fields
        // (0) or the program fields (1); any other type gives a blank Fragment.
        if (0 == type) {
            return GeneralGroupListFragment.newInstance(new BaseGroupFragment.CallBacks() {
                @Override
                public void onGroupClicked(GroupVo.Group group, Parcelable listViewState) {
                    // A click records the group and the list's scroll state, switches the tab to
                    // video mode, and rebuilds the pages with the group title shown.
                    mChannelGroup = group;
                    mChannelGroupMode = GroupMode.VIDEO_LIST;
                    mChannelGroupListViewState = listViewState;
                    updatePagerContent(group.getTitle());
                }
            }, type, mChannelGroupListViewState);
        } else if (1 == type) {
            return GeneralGroupListFragment.newInstance(new BaseGroupFragment.CallBacks() {
                @Override
                public void onGroupClicked(GroupVo.Group group, Parcelable listViewState) {
                    mProgramGroup = group;
                    mProgramGroupMode = GroupMode.VIDEO_LIST;
                    mProgramGroupListViewState = listViewState;
                    updatePagerContent(group.getTitle());
                }
            }, type, mProgramGroupListViewState);
        } else {
            return new Fragment();
        }
    }

    private Fragment getGroupGridFragment(int type) {
        // Grid counterpart of getGroupListFragment, with the same type mapping and the same
        // callbacks.
        if (0 == type) {
            return GeneralGroupGridFragment.newInstance(new BaseGroupFragment.CallBacks() {
                @Override
                public void onGroupClicked(GroupVo.Group group, Parcelable listViewState) {
                    mChannelGroup = group;
                    mChannelGroupMode = GroupMode.VIDEO_LIST;
                    mChannelGroupListViewState = listViewState;
                    updatePagerContent(group.getTitle());
                }
            }, type, mChannelGroupListViewState);
        } else if(1 == type) {
            return GeneralGroupGridFragment.newInstance(new BaseGroupFragment.CallBacks() {
                @Override
                public void onGroupClicked(GroupVo.Group group, Parcelable listViewState) {
                    mProgramGroup = group;
                    mProgramGroupMode = GroupMode.VIDEO_LIST;
                    mProgramGroupListViewState = listViewState;
                    updatePagerContent(group.getTitle());
                }
            }, type, mProgramGroupListViewState);
        } else {
            return new Fragment();
        }
    }

    private void updatePagerContent(String fragmentTitle) {
        // The caller sets the mode before this runs; the title, the menu and the pager lock are
        // updated first, and the final rebuild makes getItem pick up that mode.
        setToolBarTitle(fragmentTitle);
        getBasicActivity().supportInvalidateOptionsMenu();
        disableViewPager();
        mAdapter.notifyDataSetChanged();
    }

    private void setToolBarTitle(String title) {
        setTitle(title);
        getBasicActivity().setDisplayShowTitleEnabled(true);
    }

    private Fragment getCollectionVideoListFragment(GroupVo.Group group, String namePrefix) {
        // A video mode with no chosen group shows a blank page.
        if (group == null) {
            return new Fragment();
        }
        VideoListFragment single = null;
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            // namePrefix goes in as the page name and the group's title in the last argument,
            // which the all and recently watched pages leave null.
            single = ThumbnailGridFragment.newInstance(mLibrary, namePrefix, false, null, false, group.getTitle());
        } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
            if (mIsLargeScreen) {
                single = TwoColumnGridFragment.newInstance(mLibrary, namePrefix, false, null, false, group.getTitle());
            } else {
                single = ThumbnailListFragment.newInstance(mLibrary, namePrefix, false, null, false, group.getTitle());
            }
        }

        return single;

    }

    //////////////////////////////////////////
    //Menu
    /////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort item is added hidden and is never shown as an action button by this code.
        menu.add(Menu.NONE, R.id.menu_sort_options, Menu.NONE,
                R.string.sort_option);
        MenuItem sortOption = menu.findItem(R.id.menu_sort_options);
        sortOption.setIcon(R.drawable.tool_sorting).setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_options) {
            if (isShowSort()) {
                showSortOptionFragment();
            }
            // The sort item is consumed even when sorting is unavailable, so it never falls
            // through to the parent handler.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isShowSort() {
        try{
            // Sorting needs the server's highest version of the named video API to be at least 2;
            // a lower version or an IOException means no sort dialog.
            int video_apiVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Video");

            if(video_apiVersion < 2) {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void showSortOptionFragment(){
        SortOptionFragment sortOptionFragment = SortOptionFragment.newInstance(mLibrary.getVideoType());
        sortOptionFragment.setOnSortRuleChangeListener(new SortOptionFragment.OnSortRuleChangeListener() {
            @Override
            public void onSortRuleChange() {
                // A changed sort rule triggers a swipe-style refresh, so the cache is cleared and
                // the pages are rebuilt.
                refresh(true);
            }
        });
        sortOptionFragment.show(getFragmentManager(), null);
    }

    @Override
    public void refresh(boolean isSwipeUpRefresh) {

        // Before rebuilding, the current grouped tab's scroll state is saved so the recreated
        // group fragment receives it through newInstance.
        int currentPos = getViewPager().getCurrentItem();
        Fragment fragment = mAdapter.getRegisteredFragments(currentPos);
        // Video-list mode and the other tabs host fragments that are not group fragments, so no
        // state is saved for them.
        if(fragment instanceof BaseGroupFragment) {
            BaseGroupFragment groupFragment = (BaseGroupFragment) fragment;
            if(currentPos == TV_RECORD_BY_CHANNEL) {
                mChannelGroupListViewState = groupFragment.getListViewState();
            } else if(currentPos == TV_RECORD_BY_PROGRAM) {
                mProgramGroupListViewState = groupFragment.getListViewState();
            }
        }

        if(isSwipeUpRefresh) {
            // Only a swipe refresh clears CacheManager before the pages are rebuilt.
            CacheManager.getInstance().clear();
        }

        // With POSITION_NONE this recreates every page, each built from the current mode fields.
        mAdapter.notifyDataSetChanged();
    }

}
