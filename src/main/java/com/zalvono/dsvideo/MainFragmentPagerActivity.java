/*
 * Shows the video libraries of a media server. A navigation drawer lists the libraries, and a
 * ViewPager shows category pages (all, by folder, recently added, recently watched, recently
 * released) for the library that is selected. Collections and offline downloads do not use the
 * pager; they are placed as a single fragment in the search_layout container. Selecting a drawer
 * item runs selectItem, which resets the folder stacks and either swaps the pager adapter or
 * replaces the container fragment. onPageSelected then fetches the page's list through
 * ConnectionManager and caches it in mMetaDataCache under a library-plus-category key. Pager
 * fragments live in fields that the adapters fill lazily from that cache; removeAllPagerFragments
 * nulls them, and notifyDataSetChanged with POSITION_NONE forces them to be rebuilt. The video API
 * version is probed once in onCreate and decides the page count, filter versus sort, and how
 * search behaves.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.DownloadGridFragment;
import com.zalvono.dsvideo.download.DownloadListFragment;
import com.zalvono.dsvideo.download.DownloadTwoColumnListFragment;
import com.zalvono.dsvideo.dtv.DTVActivity;
import com.zalvono.dsvideo.dtv.DTVLiveStreamActivity;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.filter.FilterFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.setting.SettingActivity;
import com.zalvono.dsvideo.setting.TabletSettingActivity;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.dsvideo.vos.video.VideoVo;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the page-change listener so that a page's data loads when it becomes current. It
 * implements the folder-change listener so that opening a subfolder pushes the current folder onto
 * the folder stacks.
 */
public class MainFragmentPagerActivity extends ToolbarActivity
        implements ViewPager.OnPageChangeListener, FolderContentListFragment.OnFolderChangeListener {
    public static final String TAG = MainFragmentPagerActivity.class.getSimpleName();
    /**
     * Page counts returned by the adapters' getCount. A TV record library has two pages. Other
     * libraries have five pages on API v2 and four otherwise, and with four pages index
     * PAGE_RECENTLY_RELEASE (4) is never reached.
     */
    private static final int TV_RECORD_PAGES = 2;
    private static final int NORMAL_PAGES = 5;
    private static final int NO_RECENTLY_RELEASE_PAGES = 4;

    /**
     * Says what the search_layout container holds. NONE means the pager layout is visible.
     * VIDEO_LIST is set when a collection is opened from the list, and onBackPressed steps from
     * VIDEO_LIST back to COLLECTION_LIST.
     */
    public enum CollectionMode {
        NONE, COLLECTION_LIST, VIDEO_LIST, FILE_DOWNLOAD_LIST
    }

    /**
     * Chosen once in onCreate from the large_screen resource. TWO_PANEL keeps a single
     * TwoPanelFragment on the folder page. FOLDER_LIST replaces the folder page with a new
     * fragment for each folder opened and keeps the older ones on mBackStack.
     */
    public enum ByCategoryMode {
        TWO_PANEL, FOLDER_LIST
    }

    /**
     * Only ALL, RECENTLY_ADDED, RECENTLY_WATCHED and RECENTLY_RELEASE are used in this activity.
     * They serve both as request categories and, through toString, as suffixes of the cache keys.
     */
    public enum VideoCategory {
        ALL, RECENTLY_ADDED, RECENTLY_WATCHED, RECENTLY_RELEASE,
        YEAR, DIRECTOR, WRITER, ACTOR,
        GENRE, CERTIFICATE, FOLDER, DATE, CHANNELNAME,
        TITLE, RESOLUTION, WATCH_STATUS, FILE_COUNT, CONTAINER, DUATION
    }

    /**
     * Pager positions for non-TV libraries. PAGE_FOLDER is 1, so the visible order is All, By
     * folder, Recently added, Recently watched, Recently released, and the pager opens on
     * PAGE_JUST_ADD by default.
     */
    public static final int PAGE_ALL = 0;
    public static final int PAGE_FOLDER = 1;
    public static final int PAGE_JUST_ADD = 2;
    public static final int PAGE_JUST_WATCH = 3;
    public static final int PAGE_RECENTLY_RELEASE = 4;

    /**
     * Positions in the two-page TV record pager. Index 1 here means recently watched, whereas in
     * the normal pager index 1 is the folder page, so onPageSelected must dispatch by library
     * type.
     */
    public static final int TV_RECORD_PAGE_ALL = 0;
    public static final int TV_RECORD_JUST_WATCH = 1;

    /**
     * Read by setupMenu, onQueryTextSubmit, onCreateOptionsMenu, refresh and onBackPressed to
     * decide what the menu and the back key act on.
     */
    public CollectionMode mCollectionMode = CollectionMode.NONE;

    /**
     * Lower-case names give strings such as "home_video" and "tv_record". These match the type
     * strings that addFixLibraries gives its built-in libraries, and they are the "subtitle" value
     * excluded from the download query.
     */
    public enum VideoType {
        MOVIE, TVSHOW, HOME_VIDEO, TV_RECORD, COLLECTION, TVSHOW_EPISODE, DOWNLOAD, SUBTITLE;

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the lower-casing stable under locales with special casing
            // rules.
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    public enum NavigationMode {
        THUMBNAIL_GRID, THUMBNAIL_LIST
    }

    /**
     * Static, so the choice is shared by every instance of this activity. switchViewMode persists
     * it under "view_mode", and onCreate restores it with valueOf. That works because toString
     * here is the enum's own name.
     */
    public static NavigationMode sNavigationMode = NavigationMode.THUMBNAIL_GRID;

    private DeviceManager mDeviceManager;
    private DeviceManager.OnDeviceChangerListener mDeviceChangerListener;

    private FragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;

    private ProgressDialog mDialog;
    private View mNormalLayout;
    private View mSearchLayout;

    private Fragment mFragmentAll;
    private Fragment mFragmentJustAdd;
    private Fragment mFragmentJustWatch;
    private Fragment mFragmentByFolder;
    private Fragment mFragmentJustRelease;
    private Fragment mFragmentCollectionVideos;
    private Fragment mFragmentCollectionList;
    private Fragment mFragmentFileDownloadList;

    private CollectionListVo.Collection mCollection;

    private List<DrawerAdapter.DrawerItem> mDrawerItems;
    private BaseAdapter mLibraryAdapter;
    /**
     * Drawer position of the built-in movie library. It is the default selection and the fallback
     * when a saved index is not usable.
     */
    private int mMovieLibIndex;

    /**
     * Drawer position that header and settings clicks re-check, so the list's checked row stays on
     * the active library.
     */
    private int mCurrentSelectDrawerIndex;

    /**
     * The previous and the current library. The updateXFragment methods save the scroll position
     * under the previous library's key before showing the current library's list.
     */
    private LibraryListVo.Library mLastSelectedLibrary;
    private LibraryListVo.Library mCurrentSelectedLibrary;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private SharedPreferences mSettings;

    /**
     * Scroll memory for each page, keyed by library unique key, with the first visible list
     * position as the value. It lets each library reopen at the row where it was left.
     */
    private Map<String, Integer> mAllScrollPos = new HashMap<String, Integer>();
    private Map<String, Integer> mJustAddScrollPos = new HashMap<String, Integer>();
    private Map<String, Integer> mJustWatchScrollPos = new HashMap<String, Integer>();
    private Map<String, Integer> mJustReleaseScrollPos = new HashMap<String, Integer>();
    /**
     * Keyed by getMetaDataKey(library unique key, category). The value pairs the first fetched
     * list with its total. clearAllCache empties it, and the sort-change listener removes only the
     * ALL entries.
     */
    private Map<String, Pair<List<VideoVo>, Integer>> mMetaDataCache = new HashMap<String, Pair<List<VideoVo>, Integer>>();
    /**
     * Static, so the fetched collection list outlives a single activity instance until
     * clearCollectionCache runs. selectItem and onBackPressed skip the network call while it is
     * non-null.
     */
    private static CollectionListVo.Collections mCollections;
    /**
     * The most recently loaded collection video list and its total. getCollectionVideoListFragment
     * seeds a rebuilt fragment with it when the view mode changes.
     */
    private Pair<List<VideoVo>, Integer> mCollectionVideoPair;

    private LocalBroadcastManager mBroadcastManager;

    private ByCategoryMode mByCategoryMode = ByCategoryMode.FOLDER_LIST;
    /**
     * Parallel stacks used in FOLDER_LIST mode: entry i of mBackStack is the fragment that showed
     * the folder data at entry i of mFolderContentStack. mCurrentFolderStackData is the folder
     * shown now, and null means the root has not been loaded for this library.
     */
    private ArrayList<Fragment> mBackStack = new ArrayList<>();
    private ArrayList<FolderStackData> mFolderContentStack = new ArrayList<>();
    private FolderStackData mCurrentFolderStackData;

    /**
     * Both come from the launching intent. They decide whether the DTV menu stays and whether live
     * stream opens the full live stream screen or the channel picker.
     */
    private boolean mIsManager;
    private boolean mCanControlDTV;
    private boolean mIsLargeScreen;

    // Video API version, 1 or 2
    private int mVideoApiVersion = 1;

    /**
     * Refreshes on the local REFRESH_VIDEO_LIST broadcast. onStart registers it and onStop
     * unregisters it, so it only acts while the activity is visible.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvono.dsvideo.REFRESH_VIDEO_LIST".equals(action)) {
                refresh();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);
        setToolBar(R.id.toolbar);
        // Both titles start as the activity title. mDrawerTitle stays fixed and is shown while the
        // drawer is open, while setTitle later changes mTitle.
        mTitle = mDrawerTitle = getTitle();
        // The manager flag defaults to true when the extra is absent; the DTV flag defaults to
        // false.
        mIsManager = getIntent().getBooleanExtra("is_manager", true);
        mCanControlDTV = getIntent().getBooleanExtra("is_dtv", false);
        mNormalLayout = findViewById(R.id.normal_layout);
        mSearchLayout = findViewById(R.id.search_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mSettings = getSharedPreferences("Preference", MODE_PRIVATE);
        String navigationMode = mSettings.getString("view_mode",
                NavigationMode.THUMBNAIL_GRID.toString());
        // valueOf throws for an unknown stored name, and the catch then keeps the grid default set
        // on the static field.
        try {
            sNavigationMode = NavigationMode.valueOf(navigationMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Any maximum version of 2 or more collapses to 2. An IOException falls back to
            // version 1, which means four pages, the filter menu instead of sort, and dialog
            // search.
            mVideoApiVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie") >= 2) ?
                    2 :
                    1;
        } catch (IOException e) {
            mVideoApiVersion = 1;
            e.printStackTrace();
        }
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mDeviceManager = DeviceManager.getInstance(this);
        // Invalidates the menu when the device scan sees a change, so onCreateOptionsMenu can
        // switch between the select-player and playing-now items.
        mDeviceChangerListener = new DeviceManager.OnDeviceChangerListener() {
            @Override
            public void onDeviceChange() {
                supportInvalidateOptionsMenu();
            }
        };
        // A non-cancelable, indeterminate dialog. It is shared by the library list, collection
        // list and live stream loads, and each of their callbacks dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));

        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        if (mIsLargeScreen) {
            mByCategoryMode = ByCategoryMode.TWO_PANEL;
        } else {
            mByCategoryMode = ByCategoryMode.FOLDER_LIST;
        }

        // The first adapter is always the normal PagerAdapter. selectItem replaces it with a TV
        // record adapter when that library is chosen.
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(PAGE_JUST_ADD);

        PageIndicator mIndicator = (PageIndicator) findViewById(R.id.indicator);
        // The indicator forwards page changes to this activity, which is how onPageSelected is
        // reached.
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        // The list must exist before initNavigationDrawer builds the adapter over it.
        // initNavigationDrawer must in turn run before createDrawerItems, because addFixLibraries
        // calls notifyDataSetChanged on that adapter.
        mDrawerItems = new ArrayList<DrawerAdapter.DrawerItem>();
        initNavigationDrawer();
        createDrawerItems();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the hamburger icon with the drawer state after the activity state has been
        // restored.
        mDrawerToggle.syncState();
    }

    /**
     * Switches to the offline download library when a new intent arrives. It picks the first
     * library row whose type is DOWNLOAD; if addFixLibraries did not add that row, nothing
     * changes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switch to the download library
        for (int i = 0; i < mDrawerItems.size(); i++) {
            DrawerAdapter.DrawerItem item = mDrawerItems.get(i);
            // Rows of type 2 carry a library; the other types are the header and settings rows
            // that onDrawerItemClick handles.
            if (item.getType() == 2 &&
                    item.getLibrary().getVideoType() == VideoType.DOWNLOAD) {
                onDrawerItemClick(i);
                break;
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void initNavigationDrawer() {
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The two zero arguments are the open and close content description resources. The
        // overrides swap the toolbar title and rebuild the menu on each open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolBar(),
                0, 0) {
            public void onDrawerClosed(View view) {
                updateToolBarTitle(mTitle);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                updateToolBarTitle(mDrawerTitle);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mLibraryAdapter = new DrawerAdapter(this, mDrawerItems);
        mDrawerList.setAdapter(mLibraryAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Builds the drawer in a fixed order: settings, default-library header, fixed libraries,
     * custom-library header, and then the custom libraries appended asynchronously. The saved
     * "library_index" is a position in this list, so reordering it shifts saved selections.
     */
    private void createDrawerItems() {
        mDrawerItems.add(DrawerAdapter.DrawerItem.createSettingItem());
        mDrawerItems.add(DrawerAdapter.DrawerItem.createHeaderItem(getString(R.string.default_library)));
        addFixLibraries();
        mDrawerItems.add(DrawerAdapter.DrawerItem.createHeaderItem(getString(R.string.custom_library)));

        boolean isConnectedFromQuickConnTunnel = getIntent().getBooleanExtra("connect_from_tunnel", false);
        boolean showWarning = mSettings.getBoolean("ShowQuickConnFromTunnelWarn", true);
        // When a tunnel connection warning is due, custom libraries load only after the dialog is
        // dismissed, through either button. "Don't remind" also turns the warning off for later
        // logins.
        if (showWarning && isConnectedFromQuickConnTunnel) {
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_title)
                    .setMessage(R.string.warn_quickconnect_tunnel)
                    .setPositiveButton(R.string.str_ok, null)
                    .setNegativeButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSettings.edit().putBoolean("ShowQuickConnFromTunnelWarn", false).apply();
                        }
                    })
                    .create();

            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadCustomLibraries();
                }
            });

            ad.show();
        } else {
            loadCustomLibraries();
        }
    }

    /**
     * Adds the built-in libraries, all with id "0". The offline download entry is added only when
     * the video web API is supported. With it the list reads settings 0, header 1, download 2,
     * collection 3, movie 4; without it, movie sits at 3.
     */
    private void addFixLibraries() {
        if (Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1)) {
            DrawerAdapter.DrawerItem fileDownload = DrawerAdapter.DrawerItem.createLibraryItem(
                    new LibraryListVo.Library(getString(R.string.tab_offline_collection), "0",
                            "file_download"), R.drawable.menu_local);
            mDrawerItems.add(fileDownload);
        }
        DrawerAdapter.DrawerItem collection = DrawerAdapter.DrawerItem.createLibraryItem(
                new LibraryListVo.Library(getString(R.string.collection_title), "0",
                        "collection"), R.drawable.menu_collection);
        DrawerAdapter.DrawerItem movie = DrawerAdapter.DrawerItem.createLibraryItem(
                new LibraryListVo.Library(getString(R.string.tab_movie), "0",
                        "movie"), R.drawable.menu_movie);
        DrawerAdapter.DrawerItem tvShow = DrawerAdapter.DrawerItem.createLibraryItem(
                new LibraryListVo.Library(getString(R.string.tab_tvshow), "0",
                        "tvshow"), R.drawable.menu_tv);
        DrawerAdapter.DrawerItem homeVideo = DrawerAdapter.DrawerItem.createLibraryItem(
                new LibraryListVo.Library(getString(R.string.tab_home_video), "0",
                        "home_video"), R.drawable.menu_hv);
        DrawerAdapter.DrawerItem tvRecord = DrawerAdapter.DrawerItem.createLibraryItem(
                new LibraryListVo.Library(getString(R.string.tab_tv_recorder), "0",
                        "tv_record"), R.drawable.menu_rec);
        mDrawerItems.add(collection);
        mDrawerItems.add(movie);
        mDrawerItems.add(tvShow);
        mDrawerItems.add(homeVideo);
        mDrawerItems.add(tvRecord);
        // Notifies the adapter now so the fixed rows show while custom libraries are still
        // loading.
        mLibraryAdapter.notifyDataSetChanged();
        mMovieLibIndex = mDrawerItems.indexOf(movie);
        // Both the last and current library start as the movie library, so the first
        // scroll-position save in an updateXFragment call has a non-null key.
        mLastSelectedLibrary = mDrawerItems.get(mMovieLibIndex).getLibrary();
        mCurrentSelectedLibrary = mDrawerItems.get(mMovieLibIndex).getLibrary();
        mCurrentSelectDrawerIndex = mMovieLibIndex;
    }

    /**
     * Fetches the server's own libraries. Each one gets initFilterData before it becomes a row,
     * and a row is then selected from the saved index on both success and error, so the screen
     * always ends with a library selected.
     */
    private void loadCustomLibraries() {
        mDialog.show();
        ConnectionManager.getLibraryList(new ConnectionManager.OnGetLibraryListListener() {
            @Override
            public void onGetLibraryList(LibraryListVo result) {
                List<LibraryListVo.Library> libraries = result.getData().getLibraries();
                List<DrawerAdapter.DrawerItem> custemLibs = new ArrayList<>();
                for (LibraryListVo.Library library : libraries) {
                    library.initFilterData();
                    custemLibs.add(DrawerAdapter.DrawerItem.createLibraryItem(library, R.drawable.menu_library));
                }
                mDrawerItems.addAll(custemLibs);
                mLibraryAdapter.notifyDataSetChanged();
                selectItemByRecord();
                mDialog.dismiss();
            }

            @Override
            public void onGetError(int error) {
                mDialog.dismiss();
                selectItemByRecord();
            }
        });
    }

    /**
     * Restores the saved drawer position. It falls back to the movie row when the index is past
     * the end or does not point at a library row. Example: a saved 9 with only 8 rows gives
     * mMovieLibIndex.
     */
    private void selectItemByRecord() {
        int index = mSettings.getInt("library_index", mMovieLibIndex);
        if (index < mDrawerItems.size() && mDrawerItems.get(index).getType() == 2) {
            // Setting the current library first means selectItem copies it into
            // mLastSelectedLibrary too, so the restored library is both last and current.
            mCurrentSelectedLibrary = mDrawerItems.get(index).getLibrary();
            selectItem(index);
        } else {
            selectItem(mMovieLibIndex);
        }
    }

    /**
     * Library rows select; settings rows open the tablet or phone settings screen by screen size.
     * Header and settings rows re-check mCurrentSelectDrawerIndex so the checked row does not move
     * to them.
     */
    private void onDrawerItemClick(int position) {
        DrawerAdapter.DrawerItem item = mDrawerItems.get(position);
        if (item.getType() == 2) {
            selectItem(position);
        } else if (item.getType() == 0) {
            mDrawerList.setItemChecked(mCurrentSelectDrawerIndex, true);
        } else if (item.getType() == 1) {
            mDrawerList.setItemChecked(mCurrentSelectDrawerIndex, true);
            if (mIsLargeScreen) {
                Intent intent = new Intent(this, TabletSettingActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps mTitle so the drawer-close callback can restore the library title.
        mTitle = title;
        updateToolBarTitle(mTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets any page fragments that already exist redraw without refetching, for example after
        // returning from another screen.
        updateViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvono.dsvideo.REFRESH_VIDEO_LIST");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        mDeviceManager.startScan(mDeviceChangerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag and video id are set elsewhere. Clearing the flag before updating means the
        // ratio reload runs once per request.
        if (Common.gIsNeedReloadRatio) {
            Common.gIsNeedReloadRatio = false;
            updateWatchRatio(Common.gVideoIdForRatioReload);
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: the receiver and the device scan run only between start and stop.
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mDeviceManager.stopScan(mDeviceChangerListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the instance cache, the static collection list and the TwoPanelFragment cache,
        // then disconnects from the playback device.
        clearAllCache();
        mDeviceManager.disconnectFromDevice();
        super.onDestroy();
    }

    /**
     * Static because mCollections is static. The next collection selection then refetches from the
     * server.
     */
    public static void clearCollectionCache() {
        mCollections = null;
    }

    public void clearAllCache() {
        mMetaDataCache.clear();
        clearCollectionCache();
        TwoPanelFragment.clearCache();
    }

    /**
     * Request and result codes are ignored; only the extras decide. "need_refresh" updates one
     * video's watched ratio, and the REFRESH flag clears caches and reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            if (intent.getBooleanExtra("need_refresh", false)) {
                updateWatchRatio(intent.getStringExtra("id"));
            }
            if (intent.getBooleanExtra("com.zalvono.dsvideo.REFRESH_VIDEO_LIST", false)) {
                refresh();
            }
        }
    }

    /**
     * Only works on API v2. It fetches the video's info and pushes its watched ratio into every
     * pager page that is a VideoListFragment; a missing additional block gives 0.0, and errors are
     * ignored.
     */
    private void updateWatchRatio(final String videoId) {
        // Update ratio on API v2
        if (mVideoApiVersion >= 2) {
            ConnectionManager.getVideoInfoV2(mCurrentSelectedLibrary.getVideoType(), videoId, new ConnectionManager.onGetVideoWatchRatioListener() {
                @Override
                public void onGetVideoWatchRatio(VideoV2Vo result) {
                    float watchRatio = 0.0f;
                    if (result.getAdditional() != null) {
                        watchRatio = result.getAdditional().getWatchedRatio();
                    }
                    // Update every page that shows a video list
                    int pages = mAdapter.getCount();
                    for (int i = 0; i < pages; i ++) {
                        Fragment f = mAdapter.getItem(i);
                        if (f instanceof VideoListFragment) {
                            ((VideoListFragment) f).updateWatchRatio(videoId, watchRatio);
                        }
                    }
                }

                @Override
                public void onGetError(int error) {

                }
            });
        }
    }

    private Fragment getFragmentAll() {
        // Looks up the cached first list for this library's All page. When there is none, the pair
        // is null and the fragment starts empty and loads through mAllVideoListDownloader.
        String keyAll = getMetaDataKey(mCurrentSelectedLibrary.getUniqueKey(), VideoCategory.ALL.toString());
        Fragment all;
        all = getFragmentByNavigationMode(mMetaDataCache.get(keyAll), mAllVideoListDownloader);
        Bundle bundle = new Bundle();
        // Fast scroll is enabled for the long All list. The capped recent pages disable it.
        bundle.putBoolean("is_fastscroll", true);
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        all.setArguments(bundle);
        return all;
    }

    /**
     * Same pattern as getFragmentAll, with the recently-added cache entry and downloader.
     */
    private Fragment getFragmentJustAdd() {
        String keyJustAdd = getMetaDataKey(mCurrentSelectedLibrary.getUniqueKey(),
                VideoCategory.RECENTLY_ADDED.toString());
        Fragment justAdd;
        justAdd = getFragmentByNavigationMode(mMetaDataCache.get(keyJustAdd), mJustAddVideoListDownloader);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_fastscroll", false);
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        justAdd.setArguments(bundle);
        return justAdd;
    }

    /**
     * Same pattern for recently watched. Both pager adapters use it.
     */
    private Fragment getFragmentJustWatch() {
        String keyJustWatch = getMetaDataKey(mCurrentSelectedLibrary.getUniqueKey(),
                VideoCategory.RECENTLY_WATCHED.toString());
        Fragment justWatch;
        justWatch = getFragmentByNavigationMode(mMetaDataCache.get(keyJustWatch), mJustWatchVideoListDownloader);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_fastscroll", false);
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        justWatch.setArguments(bundle);
        return justWatch;
    }

    /**
     * Same pattern for recently released. Only the five-page adapter reaches it.
     */
    private Fragment getFragmentRecentlyRelease() {
        String keyRecentlyRelease = getMetaDataKey(mCurrentSelectedLibrary.getUniqueKey(),
                VideoCategory.RECENTLY_RELEASE.toString());
        Fragment justRelease;
        justRelease = getFragmentByNavigationMode(mMetaDataCache.get(keyRecentlyRelease),
                mRecentlyReleaseVideoListDownloader);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_fastscroll", false);
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        justRelease.setArguments(bundle);
        return justRelease;
    }

    /**
     * Builds the folder page from mCurrentFolderStackData, or from null data with a total of 0
     * before the root has loaded. The plain Fragment start value is replaced in both modes.
     */
    private Fragment getFragmentFolder() {
        Fragment folder = new Fragment();
        VideoType type = mCurrentSelectedLibrary.getVideoType();
        String libraryId = mCurrentSelectedLibrary.getId();

        if (mByCategoryMode == ByCategoryMode.TWO_PANEL) {
            List<FolderContentVo.FolderContent> list = null;
            int total = 0;
            if (mCurrentFolderStackData != null) {
                list = mCurrentFolderStackData.list;
                total = mCurrentFolderStackData.total;
            }
            // TWO_PANEL passes the current folder data, so a rebuilt two-panel page keeps its
            // contents.
            folder = TwoPanelFragment.newInstance(type, libraryId, list, total);
        } else if (mByCategoryMode == ByCategoryMode.FOLDER_LIST) {
            folder = getFolderContentFragment(mCurrentFolderStackData);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_fastscroll", true);
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        folder.setArguments(bundle);
        return folder;
    }

    /**
     * Picks the list fragment for the current view mode: grid gives a thumbnail grid, and list
     * gives a two-column grid on large screens or a single-column list otherwise. A null pair
     * gives a null list and total 0, which leaves loading to the downloader.
     */
    public Fragment getFragmentByNavigationMode(Pair<List<VideoVo>, Integer> pair,
                                                VideoListFragment.VideoListDownloader downloader) {
        Fragment f = null;
        List<VideoVo> videoList = null;
        VideoType type = mCurrentSelectedLibrary.getVideoType();
        int total = 0;
        if (pair != null) {
            videoList = pair.first;
            total = pair.second;
        }
        if (sNavigationMode == NavigationMode.THUMBNAIL_GRID) {
            f = ThumbnailGridFragment.newInstance(type, videoList, total, downloader, false);
        } else if (sNavigationMode == NavigationMode.THUMBNAIL_LIST) {
            if (mIsLargeScreen) {
                f = TwoColumnGridFragment.newInstance(type, videoList, total, downloader, false);
            } else {
                f = ThumbnailListFragment.newInstance(type, videoList, total, downloader, false);
            }
        }
        return f;
    }

    /**
     * Folder counterpart of getFragmentByNavigationMode with the same mode-to-class choice. It
     * passes this activity as the folder-change listener and mFCListDownloader for paging.
     */
    public Fragment getFolderContentFragment(FolderStackData data) {
        Fragment f = null;

        List<FolderContentVo.FolderContent> folderContentList = null;
        int total = 0;
        if (data != null) {
            folderContentList = data.list;
            total = data.total;
        }
        VideoType type = mCurrentSelectedLibrary.getVideoType();
        String libraryId = mCurrentSelectedLibrary.getId();
        if (sNavigationMode == NavigationMode.THUMBNAIL_GRID) {
            f = FolderThumbnailGridFragment.newInstance(type, libraryId, folderContentList,
                    total, this, mFCListDownloader);
        } else if (sNavigationMode == NavigationMode.THUMBNAIL_LIST) {
            if (mIsLargeScreen) {
                f = FolderTwoColumnGridFragment.newInstance(type, libraryId, folderContentList,
                        total, this, mFCListDownloader);
            } else {
                f = FolderThumbnailListFragment.newInstance(type, libraryId, folderContentList,
                        total, this, mFCListDownloader);
            }
        }
        return f;
    }

    /**
     * Adjusts the main menu for the current library and page. It is called only from
     * onCreateOptionsMenu, and only when neither collections nor downloads are shown.
     */
    public void setupMenu(final Menu menu) {
        int pagePos;
        boolean isShowFilter;
        boolean isShowSort;
        VideoType type = mCurrentSelectedLibrary.getVideoType();
        final boolean inTouchMode = mDrawerLayout.isInTouchMode();

        // DTV is offered only in touch mode.
        if (!inTouchMode) {
            menu.removeItem(R.id.menu_dtv);
        }
        if (type != VideoType.TV_RECORD) {
            menu.removeItem(R.id.menu_live);
            menu.removeItem(R.id.menu_dtv);
        } else {
            // For TV record libraries, DTV stays only for managers or DTV-enabled users. The live
            // item is decided once the tuner list arrives.
            if (!mIsManager && !mCanControlDTV) {
                menu.removeItem(R.id.menu_dtv);
            }
            // The callback edits the same Menu object after onCreateOptionsMenu has returned.
            // mStreamingChannels is rebuilt on each menu pass.
            ConnectionManager.getTunerList(new ConnectionManager.TunerListListener() {
                @Override
                public void onGetTunerList(TunerListVo result) {
                    mStreamingChannels = new ArrayList<IdNamePair>();
                    if(result.getData().getTuners() != null) {
                        for (TunerListVo.Tuner t : result.getData().getTuners()) {
                            // Keeps only tuners whose channel status streaming id is not "-1".
                            // These become the channels a non-manager can pick from.
                            if(!t.getAdditional().getChannelStatus().getStreamingId().equals("-1")) {
                                IdNamePair pair = new IdNamePair(t.getId(), t.getTitle());
                                mStreamingChannels.add(pair);
                            }
                        }
                    }
                    // Plain users with no channels to pick lose the live item; managers and DTV
                    // users keep it because they go to the full live stream screen.
                    if (mStreamingChannels.size() == 0 && !mIsManager && !mCanControlDTV) {
                        menu.removeItem(R.id.menu_live);
                    }
                }

                @Override
                public void onGetError(int error) {
                    // On a tuner list error the live item is removed for every user.
                    menu.removeItem(R.id.menu_live);
                }
            });
        }
        pagePos = mPager.getCurrentItem();
        // Filter: show only on api v1
        isShowFilter = (pagePos == PAGE_ALL && mCollectionMode == CollectionMode.NONE) &&
                (mVideoApiVersion == 1);

        // Sort: show only when api > v1
        isShowSort = (pagePos == PAGE_ALL && mCollectionMode == CollectionMode.NONE) &&
                (mVideoApiVersion >= 2);

        menu.findItem(R.id.menu_sort).setVisible(isShowSort);
        MenuItem filter = menu.findItem(R.id.menu_filter);
        filter.setVisible(isShowFilter);
        // The icon shows whether the current library's filter holds any condition, even while the
        // item is hidden.
        if (mCurrentSelectedLibrary.getFilterData().hasAnyCondition()) {
            filter.setIcon(R.drawable.tool_filter_enable);
        } else {
            filter.setIcon(R.drawable.tool_filter);
        }
        // On large screens the view-mode and filter items are forced onto the toolbar instead of
        // the overflow.
        if (mIsLargeScreen) {
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_navigation), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setShowAsAction(filter, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem search = menu.findItem(R.id.menu_search);
        // Search is hidden inside a smart collection's video list.
        if (mCollectionMode == CollectionMode.VIDEO_LIST && mCollection != null &&
                mCollection.isSmartCollection()) {
            search.setVisible(false);
        }
    }

    /**
     * Collections and downloads replace the pager with the search_layout container. The menu is
     * rebuilt because a different menu resource applies in each mode.
     */
    private void switchToCollectionMode() {
        mCollectionMode = CollectionMode.COLLECTION_LIST;
        mNormalLayout.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    private void switchToNormalMode() {
        mCollectionMode = CollectionMode.NONE;
        supportInvalidateOptionsMenu();
        mNormalLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.GONE);
    }

    private void switchToFileDownloadMode() {
        mCollectionMode = CollectionMode.FILE_DOWNLOAD_LIST;
        mNormalLayout.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Starts the results screen for a query. The collection id is added only while a collection's
     * videos are shown, so the search stays within that collection.
     */
    private void onQueryTextSubmit(String query) {
        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("type", mCurrentSelectedLibrary.getType());
        intent.putExtra("library_id", mCurrentSelectedLibrary.getId());
        intent.putExtra("query", query);
        if (CollectionMode.VIDEO_LIST == mCollectionMode && mCollection != null) {
            intent.putExtra("collection_id", mCollection.getId());
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean isInTouchMode = mDrawerLayout.isInTouchMode();
        if (mCollectionMode == CollectionMode.COLLECTION_LIST) {
            inflater.inflate(R.menu.collection_list, menu);
        } else if (mCollectionMode == CollectionMode.FILE_DOWNLOAD_LIST) {
            inflater.inflate(R.menu.file_download_list, menu);
        } else {
            inflater.inflate(R.menu.main, menu);
            setupMenu(menu);
        }
        MenuItem selectPlayer = menu.findItem(R.id.menu_select_player);
        MenuItem playingNow = menu.findItem(R.id.menu_playing_now);
        // The check skips menus that lack either item. A selected device shows playing-now,
        // available devices show select-player, and with neither both are hidden; outside touch
        // mode select-player is always hidden.
        if (selectPlayer != null && playingNow != null) {
            if (mDeviceManager.isDeviceSelected()) {
                selectPlayer.setVisible(false);
                playingNow.setVisible(true);
            } else if (mDeviceManager.hasAnyDevices()) {
                selectPlayer.setVisible(true);
                playingNow.setVisible(false);
            } else {
                selectPlayer.setVisible(false);
                playingNow.setVisible(false);
            }

            if (!isInTouchMode) {
                selectPlayer.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance so that the home button opens the drawer;
        // otherwise home acts as back.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.menu_select_player: {
                mDeviceManager.showDeviceListDialog(this, false, new DeviceManager.OnDeviceSelectChangeListener() {

                    @Override
                    public void onDeviceUnSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDeviceSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }
                });
                break;
            }
            case R.id.menu_playing_now:
                mDeviceManager.showConnectedDeviceDialog(this, new DeviceManager.OnDeviceSelectChangeListener() {

                    @Override
                    public void onDeviceUnSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDeviceSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }
                });
                break;
            case R.id.menu_refresh: {
                refresh();
                break;
            }
            case R.id.menu_navigation: {
                // Flips between grid and list, then rebuilds every visible fragment in the new
                // mode.
                if (sNavigationMode == NavigationMode.THUMBNAIL_GRID) {
                    sNavigationMode = NavigationMode.THUMBNAIL_LIST;
                } else if (sNavigationMode == NavigationMode.THUMBNAIL_LIST) {
                    sNavigationMode = NavigationMode.THUMBNAIL_GRID;
                }
                switchViewMode();
                break;
            }
            case R.id.menu_live: {
                // Managers and DTV users open the full live stream screen. Others get one channel
                // directly, a context menu when several stream, and nothing when none do.
                if (mIsManager || mCanControlDTV) {
                    Intent intent = new Intent(this, DTVLiveStreamActivity.class);
                    startActivity(intent);
                } else if (mStreamingChannels.size() == 1) {
                    openLiveStream(mStreamingChannels.get(0).getId());
                } else if (mStreamingChannels.size() > 1) {
                    // The normal layout is registered only long enough to open the context menu,
                    // so long presses on it do not open the menu later.
                    View v = findViewById(R.id.normal_layout);
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                }
                break;
            }
            case R.id.menu_search: {
                // API v1 always uses the input dialog. On v2 the dialog is used only inside a
                // collection's video list, and otherwise the full search screen opens.
                if (mVideoApiVersion == 1) {
                    popUpSearchDialog();
                } else if (mVideoApiVersion >= 2) {
                    if (mCollectionMode == CollectionMode.VIDEO_LIST) {
                        popUpSearchDialog();
                    } else {
                        startSearchActivity();
                    }
                }
                break;
            }
            case R.id.menu_filter: {
                showFilterFragment();
                break;
            }
            case R.id.menu_sort: {
                showSortOptionFragment();
                break;
            }
            case R.id.menu_dtv: {
                Intent intent = new Intent(this, DTVActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Clears all caches so reloads go to the network. It then refreshes the current pager page,
     * and the collection video or collection list fragment when that mode is active.
     */
    private void refresh() {
        clearAllCache();
        int currentPage = mPager.getCurrentItem();
        // getItem returns the fragment held in the page field, creating it first if the field is
        // null.
        Fragment content = mAdapter.getItem(currentPage);
        if (content instanceof Refreshable) {
            ((Refreshable) content).refresh(true);
        }
        if (mCollectionMode == CollectionMode.VIDEO_LIST && mFragmentCollectionVideos != null &&
                mFragmentCollectionVideos instanceof Refreshable) {
            ((Refreshable) mFragmentCollectionVideos).refresh(true);
        } else if (mCollectionMode == CollectionMode.COLLECTION_LIST &&
                mFragmentCollectionList instanceof Refreshable) {
            ((Refreshable) mFragmentCollectionList).refresh(true);
        }
    }

    // Let pages update their views
    private void updateViews() {
        // Only fragments already created are reached, since a null field fails instanceof.
        // refresh(false) asks for a redraw rather than a reload.
        if (mFragmentAll instanceof Refreshable) {
            ((Refreshable) mFragmentAll).refresh(false);
        }
        if (mFragmentJustAdd instanceof Refreshable) {
            ((Refreshable) mFragmentJustAdd).refresh(false);
        }
        if (mFragmentJustWatch instanceof Refreshable) {
            ((Refreshable) mFragmentJustWatch).refresh(false);
        }
        if (mFragmentByFolder instanceof Refreshable) {
            ((Refreshable) mFragmentByFolder).refresh(false);
        }
        if (mFragmentJustRelease instanceof Refreshable) {
            ((Refreshable) mFragmentJustRelease).refresh(false);
        }
        if (mFragmentCollectionVideos instanceof Refreshable) {
            ((Refreshable) mFragmentCollectionVideos).refresh(false);
        }
    }

    /**
     * Opens the full search screen scoped to the current library id and type.
     */
    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("library_id", mCurrentSelectedLibrary.getId());
        intent.putExtra("type", mCurrentSelectedLibrary.getType());
        startActivity(intent);
    }

    /**
     * Blank or whitespace-only input is ignored. Trimmed text goes to onQueryTextSubmit.
     */
    private void popUpSearchDialog() {
        Common.getInputDialog(this, R.string.search_title, new Common.OnInputConfirmListener() {

            @Override
            public void onInputConfirm(EditText editText) {
                String title = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    onQueryTextSubmit(title);
                }
            }
        }).show();
    }

    /**
     * The FilterFragment receives the library's own FilterData object, alongside its id and type.
     */
    private void showFilterFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("library_id", mCurrentSelectedLibrary.getId());
        bundle.putString("type", mCurrentSelectedLibrary.getType());
        FilterData filterData = mCurrentSelectedLibrary.getFilterData();
        FilterFragment filterFragment = FilterFragment.newInstance(bundle, filterData);
        filterFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Shows the sort options. When the rule changes, the ALL cache entry of every drawer library
     * is dropped, not just the current one, and the All page then reloads; header and settings
     * rows have no library and are skipped.
     */
    private void showSortOptionFragment() {
        SortOptionFragment f = SortOptionFragment.newInstance();
        f.setOnSortRuleChangeListener(new SortOptionFragment.OnSortRuleChangeListener() {
            @Override
            public void onSortRuleChange() {
                String keyAll;
                for (DrawerAdapter.DrawerItem item : mDrawerItems) {
                    if (item.getLibrary() != null) {
                        keyAll = getMetaDataKey(item.getLibrary().getUniqueKey(), VideoCategory.ALL.toString());
                        mMetaDataCache.remove(keyAll);
                    }
                }
                // Refresh the All page
                if (mFragmentAll instanceof Refreshable) {
                    ((Refreshable) mFragmentAll).refresh(true);
                }
            }
        });
        f.show(getSupportFragmentManager(), null);
    }

    /**
     * Persists the new mode, rebuilds the container fragment for downloads or collection videos,
     * and then drops the pager fragments so the adapter recreates them in the new mode.
     */
    private void switchViewMode() {
        mSettings.edit().putString("view_mode", sNavigationMode.toString()).apply();
        if (mCollectionMode == CollectionMode.FILE_DOWNLOAD_LIST) {
            mFragmentFileDownloadList = getDownloadFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_layout, mFragmentFileDownloadList).commit();
        }
        // For the collection library the video fragment is rebuilt from mCollectionVideoPair and
        // mCollection.
        if (mCurrentSelectedLibrary.getType().equals("collection")) {
            mFragmentCollectionVideos = getCollectionVideoListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_layout, mFragmentCollectionVideos).commit();
        }
        removeAllPagerFragments();
        // Each folder fragment saved on the back stack is rebuilt from the matching data in
        // mFolderContentStack, so later back presses also show the new mode.
        if (mByCategoryMode == ByCategoryMode.FOLDER_LIST) {
            for (int i = 0; i < mBackStack.size(); i++) {
                mBackStack.remove(i);
                mBackStack.add(i, getFolderContentFragment(mFolderContentStack.get(i)));
            }
        }
    }

    /**
     * Seeds a collection video fragment from the last loaded pair, then lets
     * mCollectionVideoListDownloader page onward. It reads mCollection, so a collection must have
     * been opened first.
     */
    private Fragment getCollectionVideoListFragment() {
        Fragment fragment = getFragmentByNavigationMode(mCollectionVideoPair,
                mCollectionVideoListDownloader);
        Bundle arguments = new Bundle();
        arguments.putString("collection_id", mCollection.getId());
        arguments.putBoolean("is_smart", mCollection.isSmartCollection());
        arguments.putBoolean("is_fastscroll", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns the fragment held in each page field and builds it lazily from the cache. A position
     * outside the switch gets a blank Fragment.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads mVideoApiVersion on each call: 5 pages on v2, and 4 without recently released.
            return (mVideoApiVersion >= 2) ? NORMAL_PAGES : NO_RECENTLY_RELEASE_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new Fragment();
            switch (position) {
                case PAGE_ALL:
                    if (mFragmentAll == null) {
                        mFragmentAll = getFragmentAll();
                    }
                    fragment = mFragmentAll;
                    break;
                case PAGE_JUST_ADD:
                    if (mFragmentJustAdd == null) {
                        mFragmentJustAdd = getFragmentJustAdd();
                    }
                    fragment = mFragmentJustAdd;
                    break;
                case PAGE_JUST_WATCH:
                    if (mFragmentJustWatch == null) {
                        mFragmentJustWatch = getFragmentJustWatch();
                    }
                    fragment = mFragmentJustWatch;
                    break;
                case PAGE_FOLDER:
                    if (mFragmentByFolder == null) {
                        mFragmentByFolder = getFragmentFolder();
                    }
                    fragment = mFragmentByFolder;
                    break;
                case PAGE_RECENTLY_RELEASE:
                    if (mFragmentJustRelease == null) {
                        mFragmentJustRelease = getFragmentRecentlyRelease();
                    }
                    fragment = mFragmentJustRelease;
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged discard all pages and call getItem
            // again. That is how nulled or swapped fields take effect.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case PAGE_ALL:
                    title = getString(R.string.category_all);
                    break;
                case PAGE_JUST_ADD:
                    title = getString(R.string.category_recently_added);
                    break;
                case PAGE_JUST_WATCH:
                    title = getString(R.string.recently_watched);
                    break;
                case PAGE_FOLDER:
                    title = getString(R.string.category_by_folder);
                    break;
                case PAGE_RECENTLY_RELEASE:
                    // Home video libraries label the fifth page as recently recorded instead of
                    // recently released.
                    if (mCurrentSelectedLibrary != null && mCurrentSelectedLibrary.getVideoType() == VideoType.HOME_VIDEO) {
                        title = getString(R.string.category_recently_record);
                    } else {
                        title = getString(R.string.recently_released);
                    }
                    break;
            }
            return title;
        }
    }

    /**
     * Two-page adapter for TV record libraries. It shares the mFragmentAll and mFragmentJustWatch
     * fields with the normal adapter, and removeAllPagerFragments clears those fields before a
     * swap.
     */
    private class TVRecordPagerAdapter extends FragmentStatePagerAdapter {
        public TVRecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TV_RECORD_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new Fragment();
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    if (mFragmentAll == null) {
                        mFragmentAll = getFragmentAll();
                    }
                    fragment = mFragmentAll;
                    break;
                case TV_RECORD_JUST_WATCH:
                    if (mFragmentJustWatch == null) {
                        mFragmentJustWatch = getFragmentJustWatch();
                    }
                    fragment = mFragmentJustWatch;
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case TV_RECORD_PAGE_ALL:
                    title = getString(R.string.category_all);
                    break;
                case TV_RECORD_JUST_WATCH:
                    title = getString(R.string.recently_watched);
                    break;
            }
            return title;
        }
    }

    /**
     * Removes each page fragment and nulls its field. The closing notifyDataSetChanged then
     * rebuilds every page through getItem.
     */
    private void removeAllPagerFragments() {
        if (mFragmentAll != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragmentAll).commit();
            mFragmentAll = null;
        }
        if (mFragmentJustAdd != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragmentJustAdd).commit();
            mFragmentJustAdd = null;
        }
        if (mFragmentJustWatch != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragmentJustWatch).commit();
            mFragmentJustWatch = null;
        }
        if (mFragmentByFolder != null) {
            // In FOLDER_LIST mode the folder fragment is removed without saving it on the back
            // stack. In two-panel mode it is kept, and only its adapters are refreshed.
            if (mByCategoryMode == ByCategoryMode.FOLDER_LIST) {
                removeFolderFragment(false);
            } else if (mFragmentByFolder instanceof TwoPanelFragment) {
                ((TwoPanelFragment) mFragmentByFolder).updateBothAdapter();
            }
        }
        if (mFragmentJustRelease != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragmentJustRelease).commit();
            mFragmentJustRelease = null;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Filled by the tuner callback in setupMenu. The live menu item and the channel context menu
     * read it, and context menu item ids are indexes into it.
     */
    private List<IdNamePair> mStreamingChannels;

    /**
     * Shows the loading dialog and opens the tuner's stream with the play profile, raw or HLS
     * according to the live stream setting in Common.
     */
    private void openLiveStream(String tunerId) {
        final String profile = Common.getPlayProfile();
        mDialog.show();
        if (Common.isLiveStreamPlayRaw()) {
            openRawLiveStream(tunerId, profile);
        } else {
            openHLSLiveStream(tunerId, profile);
        }
    }

    /**
     * Requests an HLS stream. When the server answers with hls, the playlist is downloaded before
     * playback starts; any other format plays from its URL at once. An open failure retries as
     * raw, whose error path dismisses the dialog.
     */
    private void openHLSLiveStream(final String tunerId, final String profile) {
        String format = "hls";
        ConnectionManager.openLiveStream(tunerId, format, profile, new ConnectionManager.OpenLiveStreamListener() {
            @Override
            public void onOpenLiveStream(LiveStreamVo result) {
                final LiveStreamVo.LiveStream ls = result.getData();
                final String url = ConnectionManager.getLiveStreamUrl(tunerId, ls.getStreamId(), ls.getFormat());
                if (ls.getFormat().equals("hls")) {
                    ConnectionManager.downloadHLSPlayList(tunerId, ls.getStreamId(), ls.getFormat(),
                            new ConnectionManager.DownloadHLSFileListener() {

                                @Override
                                public void onDownloadHLSFile() {
                                    mDialog.dismiss();
                                    playLiveStream(Common.getPlayIntent(url));
                                }

                                @Override
                                public void onGetError(int error) {
                                    mDialog.dismiss();
                                }
                            });
                } else {
                    mDialog.dismiss();
                    playLiveStream(Common.getPlayIntent(url));
                }
            }

            @Override
            public void onGetError(int error) {
                openRawLiveStream(tunerId, profile);
            }
        });
    }

    /**
     * Requests a raw stream and plays its URL. On error the dialog closes and an error is shown.
     */
    private void openRawLiveStream(final String tunerId, final String profile) {
        String format = "raw";
        ConnectionManager.openLiveStream(tunerId, format, profile,
                new ConnectionManager.OpenLiveStreamListener() {
                    @Override
                    public void onOpenLiveStream(LiveStreamVo result) {
                        LiveStreamVo.LiveStream ls = result.getData();
                        final String url = ConnectionManager.getLiveStreamUrl(tunerId,
                                ls.getStreamId(), ls.getFormat());
                        playLiveStream(Common.getPlayIntent(url));
                        mDialog.dismiss();
                    }

                    @Override
                    public void onGetError(final int error) {
                        mDialog.dismiss();
                        showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Error code 105 leads to the login page once the error dialog is
                                // confirmed.
                                if (error == 105) {
                                    Utils.showLoginPage();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * A null intent means no player can handle the stream, so the error is shown instead of
     * starting an activity.
     */
    private void playLiveStream(Intent intent) {
        if (intent == null) {
            showError(getString(R.string.error_thirdparty_player));
            return;
        }
        startActivity(intent);
    }

    /**
     * Makes a drawer row the active library and persists its position under "library_index".
     * Folder navigation is reset because folder ids belong to one library, and the method then
     * branches on video type. It always returns true.
     */
    public boolean selectItem(int itemPosition) {
        mLastSelectedLibrary = mCurrentSelectedLibrary;
        mCurrentSelectedLibrary = mDrawerItems.get(itemPosition).getLibrary();
        mCurrentSelectDrawerIndex = itemPosition;
        mSettings.edit().putInt("library_index", itemPosition).apply();

        // Reset folder stack
        mBackStack.clear();
        mFolderContentStack.clear();
        mCurrentFolderStackData = null;

        VideoType type = mCurrentSelectedLibrary.getVideoType();
        if (type == VideoType.COLLECTION) {
            // A cached collection list is shown at once. Otherwise it is fetched behind the
            // dialog, cached in the static field and then shown.
            if (mCollections != null) {
                mFragmentCollectionList = getCollectionListFragment(mCollections);
                getSupportFragmentManager().beginTransaction().replace(R.id.search_layout, mFragmentCollectionList).commit();
                switchToCollectionMode();
            } else {
                mDialog.show();
                ConnectionManager.getCollectionList(new ConnectionManager.CollectionListListener() {
                    @Override
                    public void onGetCollectionList(CollectionListVo result) {
                        mCollections = result.getData();
                        mFragmentCollectionList = getCollectionListFragment(mCollections);
                        getSupportFragmentManager().beginTransaction().replace(R.id.search_layout, mFragmentCollectionList).commit();
                        switchToCollectionMode();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onGetError(final int error) {
                        mDialog.dismiss();
                        showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (error == 105) {
                                    Utils.showLoginPage();
                                }
                            }
                        });
                    }
                });
            }
        } else if (type == VideoType.DOWNLOAD) {
            // Downloads come from the local content provider, so no server call is made here.
            mFragmentFileDownloadList = getDownloadFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.search_layout, mFragmentFileDownloadList).commit();
            switchToFileDownloadMode();
        } else {
            switchToNormalMode();
            // Drops the previous library's page fragments before a new adapter is installed, so
            // pages are rebuilt for this library.
            removeAllPagerFragments();
            if (type == VideoType.TV_RECORD) {
                // "category_index" is shared with normal libraries and clamped to the two TV
                // pages. Example: a saved 4 becomes TV_RECORD_JUST_WATCH.
                int pos = mSettings.getInt("category_index", TV_RECORD_JUST_WATCH);
                if (pos >= TV_RECORD_PAGES) {
                    pos = TV_RECORD_JUST_WATCH;
                }
                mAdapter = new TVRecordPagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(pos);
                // Calling onPageSelected directly makes sure the page's data load runs for the
                // restored position.
                onPageSelected(pos);
            } else {
                int pos = mSettings.getInt("category_index", PAGE_JUST_ADD);
                // The bound comes from the adapter still installed, which belongs to the previous
                // library. Example: coming from a TV record library (2 pages), a saved 3 becomes
                // PAGE_JUST_ADD.
                pos = pos >= mAdapter.getCount() ? PAGE_JUST_ADD : pos;

                mAdapter = new PagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(pos);
                onPageSelected(pos);
            }
        }
        mDrawerList.setItemChecked(itemPosition, true);
        setTitle(mCurrentSelectedLibrary.getTitle());
        mDrawerLayout.closeDrawer(mDrawerList);
        return true;
    }

    /**
     * Removes the folder fragment, optionally saving it on mBackStack for popStack. Nulling the
     * field makes the adapter build a new folder page on its next getItem. It commits allowing
     * state loss.
     */
    private void removeFolderFragment(boolean addToBackStack) {
        if (mFragmentByFolder != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragmentByFolder).commitAllowingStateLoss();
            if (addToBackStack) {
                mBackStack.add(mFragmentByFolder);
            }
            mFragmentByFolder = null;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onDrawerItemClick(position);
        }
    }

    /**
     * Back steps from a collection's videos to the collection list. On the folder page it pops a
     * folder level, or lets the two-panel fragment handle back. Otherwise it asks before leaving,
     * and leaving also persists "is_login" as false.
     */
    @Override
    public void onBackPressed() {
        if (mCollectionMode == CollectionMode.VIDEO_LIST) {
            setTitle(mCurrentSelectedLibrary.getTitle());
            mCollectionMode = CollectionMode.COLLECTION_LIST;
            supportInvalidateOptionsMenu();
            // The static collection list may have been cleared, for example by refresh, so it is
            // fetched again before the list is shown.
            if (mCollections == null) {
                mDialog.show();
                ConnectionManager.getCollectionList(new ConnectionManager.CollectionListListener() {
                    @Override
                    public void onGetCollectionList(CollectionListVo result) {
                        mCollections = result.getData();
                        mFragmentCollectionList = getCollectionListFragment(mCollections);
                        getSupportFragmentManager().beginTransaction().replace(R.id.search_layout, mFragmentCollectionList).commit();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onGetError(final int error) {
                        mDialog.dismiss();
                        showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (error == 105) {
                                    Utils.showLoginPage();
                                }
                            }
                        });
                }
                });
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.search_layout, mFragmentCollectionList).commit();
            }
        } else {
            if (mPager.getCurrentItem() == PAGE_FOLDER) {
                if (mBackStack.size() > 0) {
                    popStack();
                    return;
                } else if (mByCategoryMode == ByCategoryMode.TWO_PANEL) {
                    // The two-panel fragment's boolean says whether it used the back press itself.
                    if (((TwoPanelFragment) mFragmentByFolder).onBackPressed()) {
                        return;
                    }
                }
            }
            boolean isSupportDownload = Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1);
            // Counts download rows still downloading or waiting, to decide which exit prompt to
            // show.
            Cursor cursor = getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                    null, "status = ? or status = ? ",
                    new String[]{"downloading", "waiting"}, null);
            // If downloads are active and the API supports them, confirming exit deletes every
            // download row that is not completed before finishing.
            if (isSupportDownload && cursor != null && cursor.getCount() != 0) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.exit_when_downloading)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete not finished files
                                getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI,
                                        "status != ? ",
                                        new String[] {"completed"});
                                mSettings.edit().putBoolean("is_login", false).apply();
                                MainFragmentPagerActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                // Puts the app name into the [__APPNAME__] placeholder of the exit message.
                String exit = getString(R.string.check_to_leave).replace("[__APPNAME__]", getString(R.string.app_name));
                new AlertDialog.Builder(this)
                        .setMessage(exit)
                        .setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSettings.edit().putBoolean("is_login", false).apply();
                                MainFragmentPagerActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
            // The cursor only supplied a count. The dialogs do not use it, so it can be closed
            // right after they are shown.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Moves up one folder level. It removes the current folder fragment, restores the newest back
     * stack fragment into the page field and, in FOLDER_LIST mode, the matching folder data.
     * Example: root, A, B gives a back stack of [root, A] with B current; after one pop, A is
     * current and both stacks hold only root.
     */
    private void popStack() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.remove(mFragmentByFolder);
        t.commit();
        int lastItem = mBackStack.size() - 1;
        mFragmentByFolder = mBackStack.get(lastItem);
        mBackStack.remove(lastItem);

        if (mByCategoryMode == ByCategoryMode.FOLDER_LIST) {
            mCurrentFolderStackData = mFolderContentStack.get(lastItem);
            mFolderContentStack.remove(lastItem);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * The menu is rebuilt because filter and sort depend on the page. The position is saved as
     * "category_index" for the next selection, and dispatch goes by library type since position 1
     * differs.
     */
    @Override
    public void onPageSelected(int position) {
        supportInvalidateOptionsMenu();
        mSettings.edit().putInt("category_index", position).apply();
        VideoType type = mCurrentSelectedLibrary.getVideoType();
        if (type == VideoType.TV_RECORD) {
            tvrecordPageSelected(position);
        } else {
            normalPageSelected(position);
        }
    }

    private void normalPageSelected(int position) {
        switch (position) {
            case PAGE_ALL:
                selectAllPage(mCurrentSelectedLibrary);
                break;
            case PAGE_JUST_ADD:
                selectJustAddPage(mCurrentSelectedLibrary);
                break;
            case PAGE_JUST_WATCH:
                selectJustWatchPage(mCurrentSelectedLibrary);
                break;
            case PAGE_RECENTLY_RELEASE:
                selectJustReleasePage(mCurrentSelectedLibrary);
                break;
            case PAGE_FOLDER:
                selectFolderPage(mCurrentSelectedLibrary);
                break;
        }
    }

    private void tvrecordPageSelected(int position) {
        switch (position) {
            case TV_RECORD_PAGE_ALL:
                selectAllPage(mCurrentSelectedLibrary);
                break;
            case TV_RECORD_JUST_WATCH:
                selectJustWatchPage(mCurrentSelectedLibrary);
                break;
        }
    }

    /**
     * Loads the All page unless the cache already holds it, in which case the fragment was already
     * built from the cache. It first empties the fragment, then fetches up to 1000 videos with the
     * library's filter.
     */
    private void selectAllPage(final LibraryListVo.Library library) {
        String libraryId = library.getId();
        final VideoType type = library.getVideoType();
        final String keyAll = getMetaDataKey(library.getUniqueKey(), VideoCategory.ALL.toString());
        FilterData filterData = mCurrentSelectedLibrary.getFilterData();
        if (!mMetaDataCache.containsKey(keyAll)) {
            updateAllFragment(null, 0);
            ConnectionManager.getVideoListByFilter(type, VideoCategory.ALL, libraryId, filterData, mVideoApiVersion,
                    0, 1000, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();
                            // The result is cached even if the user has switched libraries
                            // meanwhile. The identity check makes sure only the library that is
                            // still current updates the view.
                            mMetaDataCache.put(keyAll, new Pair<List<VideoVo>, Integer>(videoList, total));
                            if (library == mCurrentSelectedLibrary) {
                                updateAllFragment(videoList, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
            });
        }
    }

    /**
     * Loads recently added, without a filter and limited to 100 items.
     */
    private void selectJustAddPage(final LibraryListVo.Library library) {
        String libraryId = library.getId();
        VideoType type = library.getVideoType();
        final String keyJustAdd = getMetaDataKey(library.getUniqueKey(), VideoCategory.RECENTLY_ADDED.toString());
        if (!mMetaDataCache.containsKey(keyJustAdd)) {
            updateJustAddFragment(null, 0);
            ConnectionManager.getVideoListByFilter(type, VideoCategory.RECENTLY_ADDED, libraryId, null,
                    mVideoApiVersion, 0, 100, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();
                            // The total is capped at 100 so the fragment stops paging there.
                            // Example: a reported 250 becomes 100.
                            total = (total <= 100) ? total : 100;
                            mMetaDataCache.put(keyJustAdd, new Pair<List<VideoVo>, Integer>(videoList, total));
                            if (library == mCurrentSelectedLibrary) {
                                updateJustAddFragment(videoList, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
            });
        }
    }

    /**
     * Loads recently watched with the same 100-item limit and cap as recently added.
     */
    private void selectJustWatchPage(final LibraryListVo.Library library) {
        String libraryId = library.getId();
        VideoType type = library.getVideoType();
        final String keyJustWatch = getMetaDataKey(library.getUniqueKey(),
                VideoCategory.RECENTLY_WATCHED.toString());
        if (!mMetaDataCache.containsKey(keyJustWatch)) {
            updateJustWatchFragment(null, 0);
            ConnectionManager.getVideoListByFilter(type, VideoCategory.RECENTLY_WATCHED,
                    libraryId, null, mVideoApiVersion, 0, 100, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();
                            total = total <= 100 ? total : 100;
                            mMetaDataCache.put(keyJustWatch, new Pair<List<VideoVo>, Integer>(videoList, total));
                            if (library == mCurrentSelectedLibrary) {
                                updateJustWatchFragment(videoList, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
            });
        }
    }

    /**
     * Loads recently released with the same 100-item limit and cap.
     */
    private void selectJustReleasePage(final LibraryListVo.Library library) {
        String libraryId = library.getId();
        VideoType type = library.getVideoType();
        final String keyJustRelease = getMetaDataKey(library.getUniqueKey(),
                VideoCategory.RECENTLY_RELEASE.toString());
        if (!mMetaDataCache.containsKey(keyJustRelease)) {
            updateJustReleaseFragment(null, 0);
            ConnectionManager.getVideoListByFilter(type, VideoCategory.RECENTLY_RELEASE,
                    libraryId, null, mVideoApiVersion, 0, 100, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();
                            total = total <= 100 ? total : 100;
                            mMetaDataCache.put(keyJustRelease, new Pair<List<VideoVo>, Integer>(videoList, total));
                            if (library == mCurrentSelectedLibrary) {
                                updateJustReleaseFragment(videoList, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
            });
        }
    }

    /**
     * Loads the root folder, which has the empty folder id, only when no folder data exists for
     * this library; selectItem nulls it on each switch. On success the folder fragment is dropped
     * so the adapter rebuilds it with the root contents.
     */
    private void selectFolderPage(final LibraryListVo.Library library) {
        String libraryId = library.getId();
        VideoType type = library.getVideoType();
        // Load the root folder contents
        if (mCurrentFolderStackData == null) {
            ConnectionManager.getFolderContent("", type.toString(), libraryId, 0,
                    1000, new ConnectionManager.GetFolderContentListener() {
                        @Override
                        public void onGetFolderContent(FolderContentVo result) {
                            mCurrentFolderStackData = new FolderStackData(result.getData().getFolderContents(),
                                    result.getData().getTotal(), "");
                            removeFolderFragment(false);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Called when a subfolder opens. The current fragment and folder data are pushed onto the two
     * stacks in step so their indexes stay paired, and the new folder becomes current.
     */
    @Override
    public void onFolderChange(List<FolderContentVo.FolderContent> list, int total, String folderId) {
        removeFolderFragment(true);
        mFolderContentStack.add(mCurrentFolderStackData);
        mCurrentFolderStackData = new FolderStackData(list, total, folderId);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One folder level: its listed contents, the total count reported by the server, and the id
     * that mFCListDownloader uses to page further.
     */
    private class FolderStackData {
        List<FolderContentVo.FolderContent> list;
        int total;
        String folderId;

        public FolderStackData(List<FolderContentVo.FolderContent> list, int total, String folderId) {
            this.list = list;
            this.total = total;
            this.folderId = folderId;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // One entry per streaming channel. The item id is the channel's index, which
        // onContextItemSelected uses to look it up.
        for (int i = 0; i < mStreamingChannels.size(); i++) {
            menu.add(0, i, 0, mStreamingChannels.get(i).getName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        openLiveStream(mStreamingChannels.get(item.getItemId()).getId());
        return super.onContextItemSelected(item);
    }

    /**
     * Joins the lower-cased library key and category with no separator. Example: key "abc" and
     * RECENTLY_ADDED give "abcrecently_added".
     */
    public String getMetaDataKey(String libraryKey, String videoCategory) {
        return libraryKey.toLowerCase(Locale.ENGLISH) + videoCategory.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Swaps the All page's list. The scroll position is saved under the outgoing library before
     * the swap, and any saved position of the current library is restored after it. A total of -1
     * leaves the fragment's total unchanged.
     */
    private void updateAllFragment(List<VideoVo> videoList, int total) {
        VideoListFragment f = (VideoListFragment) mFragmentAll;
        if (f != null) {
            AbsListView listView = f.getAbsListView();
            mAllScrollPos.put(mLastSelectedLibrary.getUniqueKey(), listView.getFirstVisiblePosition());
            f.setVideoList(videoList);
            f.setVideoType(mCurrentSelectedLibrary.getVideoType());
            if (total != -1) {
                f.setTotal(total);
            }
            f.setAdapter();
            if (mAllScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()) != null) {
                listView.setSelection(mAllScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()));
            }
        }
    }

    /**
     * Recently added counterpart of updateAllFragment, with its own scroll map.
     */
    private void updateJustAddFragment(List<VideoVo> videoList, int total) {
        VideoListFragment f = (VideoListFragment) mFragmentJustAdd;
        if (f != null) {
            AbsListView listView = f.getAbsListView();
            mJustAddScrollPos.put(mLastSelectedLibrary.getUniqueKey(), listView.getFirstVisiblePosition());
            f.setVideoList(videoList);
            f.setVideoType(mCurrentSelectedLibrary.getVideoType());
            if (total != -1) {
                f.setTotal(total);
            }
            f.setAdapter();
            if (mJustAddScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()) != null) {
                listView.setSelection(mJustAddScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()));
            }
        }
    }

    /**
     * Recently watched counterpart of updateAllFragment, with its own scroll map.
     */
    private void updateJustWatchFragment(List<VideoVo> videoList, int total) {
        VideoListFragment f = (VideoListFragment) mFragmentJustWatch;
        if (f != null) {
            AbsListView listView = f.getAbsListView();
            mJustWatchScrollPos.put(mLastSelectedLibrary.getUniqueKey(), listView.getFirstVisiblePosition());
            f.setVideoList(videoList);
            f.setVideoType(mCurrentSelectedLibrary.getVideoType());
            if (total != -1) {
                f.setTotal(total);
            }
            f.setAdapter();
            if (mJustWatchScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()) != null) {
                listView.setSelection(mJustWatchScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()));
            }
        }
    }

    /**
     * Recently released counterpart of updateAllFragment, with its own scroll map.
     */
    private void updateJustReleaseFragment(List<VideoVo> videoList, int total) {
        VideoListFragment f = (VideoListFragment) mFragmentJustRelease;
        if (f != null) {
            AbsListView listView = f.getAbsListView();
            mJustReleaseScrollPos.put(mLastSelectedLibrary.getUniqueKey(), listView.getFirstVisiblePosition());
            f.setVideoList(videoList);
            f.setVideoType(mCurrentSelectedLibrary.getVideoType());
            if (total != -1) {
                f.setTotal(total);
            }
            f.setAdapter();
            if (mJustReleaseScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()) != null) {
                listView.setSelection(mJustReleaseScrollPos.get(mCurrentSelectedLibrary.getUniqueKey()));
            }
        }
    }

    /**
     * Wraps the collection list. When a collection's videos arrive, the mode switches to
     * VIDEO_LIST, the title and cached pair are set, and the list is replaced by a video fragment.
     */
    private Fragment getCollectionListFragment(CollectionListVo.Collections collections) {
        Fragment f = CollectionListFragment.newInstance(collections,
                new CollectionListFragment.CallBacks() {
                    @Override
                    public void onGetCollectionVideoList(CollectionListVo.Collection collection, VideoListVo result) {
                        mCollection = collection;
                        mCollectionMode = CollectionMode.VIDEO_LIST;
                        setTitle(collection.getDisplayTitle());
                        mCollectionVideoPair = new Pair<List<VideoVo>, Integer>(result.getData().getVideos(),
                                result.getData().getTotal());
                        mFragmentCollectionVideos = getCollectionVideoListFragment();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.search_layout, mFragmentCollectionVideos).commit();
                    }
                });
        return f;
    }

    /**
     * Builds the download list for the current view mode. Its query excludes subtitle rows and
     * orders every unfinished status (value 0) before completed (value 1), then by _id ascending.
     */
    private Fragment getDownloadFragment() {
        Fragment f = new Fragment();
        String selection = "videoType != ? ";
        String[] selectionArgs = new String[]{VideoType.SUBTITLE.toString()};
        String orderBy = "case status  when 'waiting' then 0  when 'downloading' then 0  when 'paused' then 0  when 'failed' then 0  when 'completed' then 1  end, _id asc";

        if (sNavigationMode == NavigationMode.THUMBNAIL_GRID) {
            f = DownloadGridFragment.newInstance();
        } else if (sNavigationMode == NavigationMode.THUMBNAIL_LIST) {
            if (mIsLargeScreen) {
                f = DownloadTwoColumnListFragment.newInstance();
            } else {
                f = DownloadListFragment.newInstance();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("selection", selection);
        bundle.putStringArray("selectionArgs", selectionArgs);
        bundle.putString("sortOrder", orderBy);
        // Passed as true so the download fragment knows it runs inside a logged-in session.
        bundle.putBoolean("is_login", true);

        f.setArguments(bundle);
        return f;
    }

    /**
     * Pages the All list for the library that is current when the request starts. Only the first
     * response fills the cache, and later pages only feed the fragment listener.
     */
    private VideoListFragment.VideoListDownloader mAllVideoListDownloader =
            new VideoListFragment.VideoListDownloader() {

        @Override
        public void downloadVideoList(
                int offset, int limit, final VideoListFragment.OnLoadVideoListListener listener) {

            final LibraryListVo.Library library = mCurrentSelectedLibrary;
            VideoType type = library.getVideoType();
            String libraryId = mCurrentSelectedLibrary.getId();
            FilterData filterData = library.getFilterData();
            ConnectionManager.getVideoListByFilter(type, VideoCategory.ALL,
                    libraryId, filterData, mVideoApiVersion, offset, limit, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            final String keyAll = getMetaDataKey(library.getUniqueKey(),
                                    VideoCategory.ALL.toString());
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();

                            if (!mMetaDataCache.containsKey(keyAll)) {
                                mMetaDataCache.put(keyAll, new Pair<List<VideoVo>, Integer>(videoList, total));
                            }

                            // Only update views if the library hasn't changed meanwhile
                            if (library == mCurrentSelectedLibrary) {
                                listener.onVideoListLoaded(result, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
                    }
            );
        }

    };

    /**
     * Pages recently added with no filter and caps the reported total at 100, matching
     * selectJustAddPage.
     */
    private VideoListFragment.VideoListDownloader mJustAddVideoListDownloader =
            new VideoListFragment.VideoListDownloader() {

        @Override
        public void downloadVideoList(
                int offset, int limit, final VideoListFragment.OnLoadVideoListListener listener) {

            final LibraryListVo.Library library = mCurrentSelectedLibrary;
            VideoType type = library.getVideoType();
            String libraryId = mCurrentSelectedLibrary.getId();
            ConnectionManager.getVideoListByFilter(
                    type, VideoCategory.RECENTLY_ADDED, libraryId, null,
                    mVideoApiVersion, offset, limit, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            final String keyJustAdd = getMetaDataKey(
                                    library.getUniqueKey(), VideoCategory.RECENTLY_ADDED.toString());
                            List<VideoVo> videoList = result.getData().getVideos();
                            int total = result.getData().getTotal();
                            total = (total <= 100) ? total : 100;

                            if (!mMetaDataCache.containsKey(keyJustAdd)) {
                                mMetaDataCache.put(keyJustAdd, new Pair<List<VideoVo>, Integer>(videoList, total));
                            }
                            if (library == mCurrentSelectedLibrary) {
                                listener.onVideoListLoaded(result, total);
                            }
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
            });
        }
    };

    /**
     * Pages recently watched with the same 100 cap and the same first-response caching.
     */
    private VideoListFragment.VideoListDownloader mJustWatchVideoListDownloader =
            new VideoListFragment.VideoListDownloader() {

        @Override
        public void downloadVideoList(
                int offset, int limit, final VideoListFragment.OnLoadVideoListListener listener) {
            final LibraryListVo.Library library = mCurrentSelectedLibrary;
            String libraryId = library.getId();
            VideoType type = library.getVideoType();
            ConnectionManager.getVideoListByFilter(type, VideoCategory.RECENTLY_WATCHED, libraryId, null,
                    mVideoApiVersion, offset, limit, new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoListVo result) {
                    String keyJustWatch = getMetaDataKey(library.getUniqueKey(),
                            VideoCategory.RECENTLY_WATCHED.toString());
                    List<VideoVo> videoList = result.getData().getVideos();
                    int total = result.getData().getTotal();
                    total = total <= 100 ? total : 100;
                    if (!mMetaDataCache.containsKey(keyJustWatch)) {
                        mMetaDataCache.put(keyJustWatch, new Pair<List<VideoVo>, Integer>(videoList, total));
                    }
                    if (library == mCurrentSelectedLibrary) {
                        listener.onVideoListLoaded(result, total);
                    }
                }

                @Override
                public void onGetError(final int error) {
                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (error == 105) {
                                Utils.showLoginPage();
                            }
                        }
                    });
                    }
                }
            );
        }
    };

    /**
     * Pages recently released with the same 100 cap and the same first-response caching.
     */
    private VideoListFragment.VideoListDownloader mRecentlyReleaseVideoListDownloader =
            new VideoListFragment.VideoListDownloader() {

                @Override
                public void downloadVideoList(int offset, int limit,
                        final VideoListFragment.OnLoadVideoListListener listener) {
                    final LibraryListVo.Library library = mCurrentSelectedLibrary;
                    VideoType type = library.getVideoType();
                    String libraryId = mCurrentSelectedLibrary.getId();
                    ConnectionManager.getVideoListByFilter(type, VideoCategory.RECENTLY_RELEASE,
                            libraryId, null, mVideoApiVersion, offset, limit, new ConnectionManager.VideoListListener() {
                                @Override
                                public void onGetVideoList(VideoListVo result) {
                                    String keyJustRelease = getMetaDataKey(library.getUniqueKey(),
                                            VideoCategory.RECENTLY_RELEASE.toString());
                                    List<VideoVo> videoList = result.getData().getVideos();
                                    int total = result.getData().getTotal();
                                    total = total <= 100 ? total : 100;
                                    if (!mMetaDataCache.containsKey(keyJustRelease)) {
                                        mMetaDataCache.put(keyJustRelease, new Pair<List<VideoVo>, Integer>(videoList, total));
                                    }
                                    if (library == mCurrentSelectedLibrary) {
                                        listener.onVideoListLoaded(result, total);
                                    }
                                }

                                @Override
                                public void onGetError(final int error) {
                                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (error == 105) {
                                                Utils.showLoginPage();
                                            }
                                        }
                                    });
                                }
                            }
                    );
                }
            };

    /**
     * Pages the contents of the folder now shown, or the root ("") when no folder data exists.
     * Results pass straight to the fragment's listener and are not cached here.
     */
    private FolderContentListFragment.FolderContentListDownloader mFCListDownloader =
            new FolderContentListFragment.FolderContentListDownloader() {

        @Override
        public void downloadFolderContentList(
                int offset, int limit, final ConnectionManager.GetFolderContentListener listener) {
            String type = mCurrentSelectedLibrary.getType();
            String libraryId = mCurrentSelectedLibrary.getId();
            ConnectionManager.getFolderContent(
                    mCurrentFolderStackData == null ? "" : mCurrentFolderStackData.folderId, type, libraryId, offset, limit,
                    new ConnectionManager.GetFolderContentListener() {
                        @Override
                        public void onGetFolderContent(FolderContentVo result) {
                            listener.onGetFolderContent(result);
                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
                    });
        }

    };

    /**
     * Pages a collection's videos. Each response replaces mCollectionVideoPair, so a rebuild after
     * a mode change starts from the most recently loaded page.
     */
    private VideoListFragment.VideoListDownloader mCollectionVideoListDownloader =
            new VideoListFragment.VideoListDownloader() {

        @Override
        public void downloadVideoList(int offset, int limit, final VideoListFragment.OnLoadVideoListListener listener) {
            ConnectionManager.getCollectionVideoList(mCollection.getId(), offset, limit,
                    new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoListVo result) {
                            mCollectionVideoPair = new Pair<List<VideoVo>, Integer>(result.getData().getVideos(),
                                    result.getData().getTotal());
                            listener.onVideoListLoaded(result, result.getData().getTotal());

                        }

                        @Override
                        public void onGetError(final int error) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (error == 105) {
                                        Utils.showLoginPage();
                                    }
                                }
                            });
                        }
                    }
            );
        }
    };

}
