/*
 * Hosts collection pages in a view pager: ordinary collections, plus smart collections when the
 * server supports them. Each page switches between a list or grid of collections and the videos of
 * one chosen collection. A click in a list callback stores the collection, sets that page's mode
 * to VIDEO_LIST, retitles the toolbar, locks paging and calls notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, the pager then rebuilds the pages through getItem, which
 * reads the modes. onBackPressed reverses this, and saved list states are passed to new list
 * fragments so they can restore their position.
 */
package com.zalvono.dsvideo.collection;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.zalvono.dsvideo.group.BaseGroupFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;

public class CollectionPagerFragment extends BasicPagerFragment implements Refreshable {
    /**
     * The library travels as a Serializable argument and is read back in onCreate, so it must be
     * set through this factory.
     */
    public static CollectionPagerFragment newInstance(LibraryListVo.Library library) {
        CollectionPagerFragment fragment = new CollectionPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("library", library);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Per-page display state: the collections themselves, or the videos inside one chosen
     * collection.
     */
    public enum CollectionMode {
        COLLECTION_LIST,
        VIDEO_LIST
    }

    public class CollectionPagerAdapter extends RegisterPagerAdapter {
        /**
         * Page indexes. The smart page exists only when getCount returns 2.
         */
        public static final int PAGE_COLLECTION = 0;
        public static final int PAGE_SMART_COLLECTION = 1;

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than the two pages leave the result null.
            Fragment fragment = null;
            switch (position) {
                case PAGE_COLLECTION:
                    if (mCollectionMode == CollectionMode.COLLECTION_LIST) {
                        // The global navigation mode is read every time a page is built, so a mode
                        // change shows up at the next rebuild.
                        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                            fragment = getOriginCollectionGridFragment();
                        } else {
                            fragment = getOriginCollectionListFragment();
                        }
                    } else {
                        fragment = getCollectionVideoListFragment(mCollection);
                    }
                    break;
                case PAGE_SMART_COLLECTION:
                    if (mSmartCollectionMode == CollectionMode.COLLECTION_LIST) {
                        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                            fragment = getSmartCollectionGirdFragment();
                        } else {
                            fragment = getSmartCollectionListFragment();
                        }
                    } else {
                        fragment = getCollectionVideoListFragment(mSmartCollection);
                    }
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Example: when the server supports smart collections there are 2 pages, otherwise
            // only PAGE_COLLECTION.
            return ConnectionManager.isSupportSmartCollection() ? 2 : 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and recreate every page on
            // notifyDataSetChanged. This is what makes a mode switch in either page take effect.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case PAGE_COLLECTION:
                    title = getString(R.string.playlist_title);
                    break;
                case PAGE_SMART_COLLECTION:
                    title = getString(R.string.smart_playlist_title);
                    break;
            }
            return title;
        }
    }

    private LibraryListVo.Library mLibrary;

    private RegisterPagerAdapter mAdapter;

    /**
     * Both pages start in list mode, so the first display shows collections rather than videos.
     */
    private CollectionMode mCollectionMode = CollectionMode.COLLECTION_LIST;
    private CollectionMode mSmartCollectionMode = CollectionMode.COLLECTION_LIST;
    /**
     * Saved list states, one per page. They are recorded when a collection is opened or on
     * refresh, and passed to the next list fragment built for that page.
     */
    private Parcelable mCollectionListViewState;
    private Parcelable mSmartCollectionListViewState;
    /**
     * Collections whose videos are shown in VIDEO_LIST mode. While null, that page gets an empty
     * placeholder fragment.
     */
    private CollectionListVo.Collection mCollection;
    private CollectionListVo.Collection mSmartCollection;
    private boolean mIsLargeScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.menu_sort_options, 0, R.string.sort_option);
        // The sort item is added hidden and never as an action. Selecting it still checks
        // isShowSort before opening the dialog.
        menu.findItem(R.id.menu_sort_options).setIcon(R.drawable.tool_sorting)
                .setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_pager, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LockableViewPager pager = (LockableViewPager) view.findViewById(R.id.pager);
        PageIndicator pageIndicator = (PageIndicator) view.findViewById(R.id.indicator);
        // The child fragment manager keeps the page fragments nested inside this fragment.
        mAdapter = new CollectionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mAdapter);
        pageIndicator.setViewPager(pager);
        setViewPager(pager);
        setPagerIndicator(pageIndicator);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_options:
                if (isShowSort()) {
                    showSortOptionFragment();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refresh(boolean clearCache) {
        // Before rebuilding, the current page's list state is saved if its registered fragment is
        // a BaseGroupFragment, so the recreated list can return to the same position.
        int currentItem = getViewPager().getCurrentItem();
        Fragment registerFragment = mAdapter.getRegisteredFragments(currentItem);
        if (registerFragment instanceof BaseGroupFragment) {
            BaseGroupFragment fragment = (BaseGroupFragment) registerFragment;
            if (currentItem == CollectionPagerAdapter.PAGE_COLLECTION) {
                mCollectionListViewState = fragment.getListViewState();
            } else if (currentItem == CollectionPagerAdapter.PAGE_SMART_COLLECTION) {
                mSmartCollectionListViewState = fragment.getListViewState();
            }
        }
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the title and invalidates the options menu before rebuilding, so the toolbar matches
     * the new content when the pages are recreated.
     */
    private void updatePagerContent(String title) {
        setToolBarTitle(title);
        getBasicActivity().supportInvalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    private void setToolBarTitle(String title) {
        setTitle(title);
        getBasicActivity().setDisplayShowTitleEnabled(true);
    }

    public boolean onBackPressed() {
        // Back is consumed only when the current page shows videos: that page returns to its
        // collection list with the library title and paging unlocked. Otherwise it returns false
        // so the caller handles back.
        if (getViewPager().getCurrentItem() == CollectionPagerAdapter.PAGE_COLLECTION && mCollectionMode == CollectionMode.VIDEO_LIST) {
            mCollectionMode = CollectionMode.COLLECTION_LIST;
            updatePagerContent(mLibrary.getTitle());

            enableViewPager();
            return true;
        } else if (getViewPager().getCurrentItem() == CollectionPagerAdapter.PAGE_SMART_COLLECTION && mSmartCollectionMode == CollectionMode.VIDEO_LIST) {
            mSmartCollectionMode = CollectionMode.COLLECTION_LIST;
            updatePagerContent(mLibrary.getTitle());

            enableViewPager();
            return true;
        }

        return false;
    }

    private Fragment getOriginCollectionListFragment() {
        // On a click, this records the collection and the list state, switches the ordinary page
        // to video mode, retitles the toolbar and locks paging so the user stays on the opened
        // collection.
        BaseGroupFragment.CallBacks callBacks = new BaseGroupFragment.CallBacks() {
            @Override
            public void onGroupClicked(GroupVo.Group group, Parcelable parcelable) {
                CollectionListVo.Collection collection = (CollectionListVo.Collection) group;
                mCollection = collection;
                mCollectionMode = CollectionMode.VIDEO_LIST;
                mCollectionListViewState = parcelable;

                updatePagerContent(collection.getDisplayTitle());
                disableViewPager();
            }
        };
        // The saved state lets the new list fragment restore its position after returning from a
        // collection.
        return OriginCollectionListFragment.newInstance(callBacks, mCollectionListViewState);
    }

    private Fragment getSmartCollectionListFragment() {
        // Same flow as the ordinary list callback, but it updates only the smart-collection
        // fields.
        BaseGroupFragment.CallBacks callBacks = new BaseGroupFragment.CallBacks() {
            @Override
            public void onGroupClicked(GroupVo.Group group, Parcelable parcelable) {
                CollectionListVo.Collection collection = (CollectionListVo.Collection) group;
                mSmartCollection = collection;
                mSmartCollectionMode = CollectionMode.VIDEO_LIST;
                mSmartCollectionListViewState = parcelable;

                updatePagerContent(collection.getDisplayTitle());
                disableViewPager();
            }
        };
        return SmartCollectionListFragment.newInstance(callBacks, mSmartCollectionListViewState);
    }

    private Fragment getOriginCollectionGridFragment() {
        // Grid counterpart of the ordinary list callback; it writes the same fields.
        BaseGroupFragment.CallBacks callBacks = new BaseGroupFragment.CallBacks() {
            @Override
            public void onGroupClicked(GroupVo.Group group, Parcelable parcelable) {
                CollectionListVo.Collection collection = (CollectionListVo.Collection) group;
                mCollection = collection;
                mCollectionMode = CollectionMode.VIDEO_LIST;
                mCollectionListViewState = parcelable;

                updatePagerContent(collection.getDisplayTitle());
                disableViewPager();
            }
        };
        return OriginCollectionGridFragment.newInstance(callBacks, mCollectionListViewState);
    }

    private Fragment getSmartCollectionGirdFragment() {
        // Grid counterpart of the smart list callback; it writes the same smart-collection fields.
        BaseGroupFragment.CallBacks callBacks = new BaseGroupFragment.CallBacks() {
            @Override
            public void onGroupClicked(GroupVo.Group group, Parcelable parcelable) {
                CollectionListVo.Collection collection = (CollectionListVo.Collection) group;
                mSmartCollection = collection;
                mSmartCollectionMode = CollectionMode.VIDEO_LIST;
                mSmartCollectionListViewState = parcelable;

                updatePagerContent(collection.getDisplayTitle());
                disableViewPager();
            }
        };
        return SmartCollectionGridFragment.newInstance(callBacks, mSmartCollectionListViewState);
    }

    private Fragment getCollectionVideoListFragment(CollectionListVo.Collection collection) {
        Fragment fragment = null;
        // No collection has been chosen yet, so a blank Fragment keeps the page non-null.
        if (collection == null) {
            return new Fragment();
        }
        // Grid mode uses a thumbnail grid. List mode uses a two-column grid on large screens and a
        // thumbnail list otherwise. Any other navigation mode leaves the result null.
        if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
            fragment = ThumbnailGridFragment.newInstance(mLibrary, "COLLECTION", false, collection.getId(), collection.isSmartCollection(), null);
        } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
            fragment = mIsLargeScreen ?
                    TwoColumnGridFragment.newInstance(mLibrary, "COLLECTION", false, collection.getId(), collection.isSmartCollection(), null) :
                    ThumbnailListFragment.newInstance(mLibrary, "COLLECTION", false, collection.getId(), collection.isSmartCollection(), null);
        }
        return fragment;
    }

    private void showSortOptionFragment() {
        SortOptionFragment sortFragmentDialog = SortOptionFragment.newInstance(mLibrary.getVideoType());
        sortFragmentDialog.setOnSortRuleChangeListener(new SortOptionFragment.OnSortRuleChangeListener() {
            @Override
            public void onSortRuleChange() {
                // For each page, the cache is cleared and instantiateItem returns the page's
                // current fragment or creates it. Only pages showing videos (VideoListFragment)
                // are refreshed with clearCache true.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    CacheManager.getInstance().clear();

                    Fragment fragment = (Fragment) mAdapter.instantiateItem(getViewPager(), i);
                    if (fragment instanceof VideoListFragment) {
                        VideoListFragment videoListFragment = (VideoListFragment) fragment;
                        videoListFragment.refresh(true);
                    }
                }
            }
        });
        // Shown through the parent fragment manager rather than the child manager that holds the
        // pages.
        sortFragmentDialog.show(getFragmentManager(), null);
    }

    private boolean isShowSort() {
        // Reduces the collection API's maximum version to 1 or 2. Example: a reported 3 becomes 2
        // and sort is shown; 0 or 1 becomes 1 and it is hidden. An IOException also gives 1, so
        // sorting is hidden when the version cannot be read.
        int apiMaxVersion;
        try {
            apiMaxVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Collection");
            if (apiMaxVersion < 2) {
                apiMaxVersion = 1;
            } else {
                apiMaxVersion = 2;
            }
        } catch (IOException e) {
            e.printStackTrace();
            apiMaxVersion = 1;
        }

        return apiMaxVersion >= 2;
    }
}
