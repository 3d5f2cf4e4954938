/*
 * Shows one library's collections in a pager: page 0 holds regular collections, and page 1 holds
 * smart collections, which exist only when the server supports them. Each page keeps its own mode
 * and selected collection. onCollectionClicked switches a page to the chosen collection's videos,
 * and onBackPressed switches it back. Both paths go through updatePagerContent, which retitles the
 * toolbar, rebuilds the options menu and makes the adapter recreate its pages from the current
 * state. The sort menu item clears the cache and force-refreshes every page that is showing a
 * video list.
 */
package com.zalvono.dsvideo.main.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.BasicPagerFragment;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Refreshable;
import com.zalvono.dsvideo.RegisterPagerAdapter;
import com.zalvono.dsvideo.SortOptionFragment;
import com.zalvono.dsvideo.main.VideoListFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.widget.LockableViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;

public class CollectionPagerFragment extends BasicPagerFragment implements Refreshable, CollectionFragment.OnCollectionClickedListener {

    /**
     * Decides what a page shows: the list of collections, or the videos of the collection selected
     * on that page.
     */
    public enum CollectionMode {
        COLLECTION_LIST, VIDEO_LIST
    }

    /**
     * onCreate reads the library back from the "library" key, so the fragment must be built here;
     * a bare constructor leaves getArguments null there.
     */
    public static CollectionPagerFragment newInstance(LibraryListVo.Library library) {
        CollectionPagerFragment detailFragment = new CollectionPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    /**
     * Selected collection per page, read by getItem only while that page is in VIDEO_LIST mode;
     * while it is still null the page gets an empty Fragment.
     */
    private CollectionListVo.Collection mCollection;
    private CollectionListVo.Collection mSmartCollection;

    /**
     * Page 0 and page 1 each start in list mode; the adapter checks these fields every time it
     * rebuilds.
     */
    private CollectionMode mCollectionMode = CollectionMode.COLLECTION_LIST;

    private CollectionMode mSmartCollectionMode = CollectionMode.COLLECTION_LIST;
    private LibraryListVo.Library mLibrary;
    private RegisterPagerAdapter mAdapter;

    public CollectionPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLibrary = (LibraryListVo.Library) getArguments().getSerializable("library");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(Menu.NONE, R.id.menu_sort_options, 0, R.string.sort_option);
        // Added hidden and never shown as an action, so the menu item here only makes the id known
        // to onOptionsItemSelected.
        menu.findItem(R.id.menu_sort_options).setIcon(R.drawable.tool_sorting).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection_pager, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        LockableViewPager pager = v.findViewById(R.id.pager);
        PageIndicator indicator = v.findViewById(R.id.indicator);
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        mAdapter = new CollectionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mAdapter);
        indicator.setViewPager(pager);

        // Registers the pager with the base class, which getViewPager then returns in
        // onBackPressed and in the sort listener.
        setViewPager(pager);
        setPagerIndicator(indicator);
    }

    public class CollectionPagerAdapter extends RegisterPagerAdapter {

        public static final int PAGE_COLLECTION = 0;
        public static final int PAGE_SMART_COLLECTION = 1;

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position other than the two page constants.
            Fragment fragment = null;
            switch (position) {
                case PAGE_COLLECTION:
                    if (mCollectionMode == CollectionMode.COLLECTION_LIST) {
                        fragment = getCollectionFragment(false);
                    } else {
                        fragment = getCollectionVideoListFragment(mCollection);
                    }
                    break;
                case PAGE_SMART_COLLECTION:
                    if (mSmartCollectionMode == CollectionMode.COLLECTION_LIST) {
                        fragment = getCollectionFragment(true);
                    } else {
                        fragment = getCollectionVideoListFragment(mSmartCollection);
                    }
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // With smart collections unsupported only page 0 exists, so PAGE_SMART_COLLECTION is
            // never requested.
            return ConnectionManager.isSupportSmartCollection() ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_COLLECTION:
                    return getString(R.string.playlist_title);
                case PAGE_SMART_COLLECTION:
                    return getString(R.string.smart_playlist_title);
                default:
                    return "";
            }

        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged discard and re-create all
            // pages, so getItem re-reads the mode fields; otherwise a mode switch would keep the
            // old fragment on screen.
            return POSITION_NONE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_sort_options) {
            // The item is consumed (true) even when isShowSort refuses and nothing opens.
            if (isShowSort()) {
                showSortOptionFragment();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void refresh(boolean forceRefresh) {
        // Null until onViewCreated has built the adapter, so an early refresh does nothing.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updatePagerContent(String pageTitle) {
        setToolBarTitle(pageTitle);
        getBasicActivity().supportInvalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    private void setToolBarTitle(String toolbarTitle) {
        setTitle(toolbarTitle);
        getBasicActivity().setDisplayShowTitleEnabled(true);
    }

    public boolean onBackPressed() {
        // On page 0 in video mode, back returns to the collection list, restores the library
        // title, calls enableViewPager and consumes the press; returning false lets the caller
        // handle back itself.
        if ((getViewPager().getCurrentItem() == 0) && (mCollectionMode == CollectionMode.VIDEO_LIST)) {
            mCollectionMode = CollectionMode.COLLECTION_LIST;
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        }
        if ((getViewPager().getCurrentItem() == 1) && (mSmartCollectionMode == CollectionMode.VIDEO_LIST)) {
            mSmartCollectionMode = CollectionMode.COLLECTION_LIST;
            updatePagerContent(mLibrary.getTitle());
            enableViewPager();
            return true;
        }
        return false;
    }

    private Fragment getCollectionFragment(boolean isSmart) {
        return CollectionFragment.newInstance(CollectionPagerFragment.this, isSmart);
    }

    private Fragment getCollectionVideoListFragment(CollectionListVo.Collection collection) {
        if (collection == null) {
            // Placeholder page for video mode with no collection chosen.
            return new Fragment();
        }
        return VideoListFragment.newInstance(mLibrary, "COLLECTION",
                false, collection.getId(), collection.isSmartCollection(), null);
    }

    private void showSortOptionFragment() {
        SortOptionFragment sortOptionFragment = SortOptionFragment.newInstance(mLibrary.getVideoType());
        sortOptionFragment.setOnSortRuleChangeListener(() -> {
            // Covers every current page, so both pages when smart collections are supported.
            // instantiateItem yields that position's fragment, and only video-list pages get a
            // forced refresh.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                CacheManager.getInstance().clear();
                Fragment fragment = (Fragment) mAdapter.instantiateItem(getViewPager(), i);
                if (fragment instanceof VideoListFragment) {
                    ((VideoListFragment) fragment).refresh(true);
                }
            }
        });
        sortOptionFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onCollectionClicked(CollectionListVo.Collection collection, boolean isSmart) {
        // isSmart picks which page's collection and mode change; the other page keeps its state.
        if (isSmart) {
            mSmartCollection = collection;
            mSmartCollectionMode = CollectionMode.VIDEO_LIST;
        } else {
            mCollection = collection;
            mCollectionMode = CollectionMode.VIDEO_LIST;
        }

        updatePagerContent(collection.getDisplayTitle());
        // Paired with enableViewPager in onBackPressed, which is called when the page leaves video
        // mode.
        disableViewPager();
    }

    // Sorting collections needs version 2 or later of the collection API
    private boolean isShowSort() {
        // Stays 1 when the version query throws, so sorting is hidden on failure; for example a
        // max version of 3 maps to 2 and returns true, while 1 returns false.
        int version = 1;
        try {
            version = ConnectionManager.getApiMaxVersion(
                    "SYNO.VideoStation.Collection") >= 2 ? 2 : 1;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return version >= 2;
    }

}
