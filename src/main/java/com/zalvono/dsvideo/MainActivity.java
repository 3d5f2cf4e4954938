/*
 * Runs the main screen: a navigation drawer of a settings row, fixed category rows and
 * server-loaded libraries, with a content fragment in R.id.container for the chosen library.
 * onCreate builds the drawer and then fills mDrawerItems through createDrawerItems, either at once
 * or after a tunnel warning dialog is dismissed. The asynchronous library load ends in
 * selectItemByRecord, which restores the last saved drawer position through selectItem. selectItem
 * stores that position, swaps the fragment by video type and rebuilds the options menu. A separate
 * tuner query decides whether the DTV entry is shown and fills mStreamingChannels, which feeds the
 * channel context menu and live-stream playback, where HLS falls back to raw.
 */
package com.zalvono.dsvideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.ui.DownloadPagerFragment;
import com.zalvono.dsvideo.dtv.DTVActivity;
import com.zalvono.dsvideo.main.VideoPagerFragment;
import com.zalvono.dsvideo.main.collection.CollectionPagerFragment;
import com.zalvono.dsvideo.main.tvrecording.RecordingPagerFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.setting.SettingActivity;
import com.zalvono.dsvideo.utils.SynologyLog;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.dtv.LiveStreamVo;
import com.zalvono.dsvideo.vos.dtv.TunerListVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ToolbarActivity {
    public static final String TAG = "MainActivity";
    /**
     * Tuners whose streaming id is not "-1", rebuilt by every getDTVStatus response. A channel's
     * position in this list is also its item id in the channel context menu, so
     * onContextItemSelected indexes back into it.
     */
    private final List<IdNamePair> mStreamingChannels = new ArrayList<>();
    private LibraryListVo.Library mCurrentSelectedLibrary;
    private SharedPreferences mSettings;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private DrawerLayout mDrawerLayout;
    private View mLeftDrawer;
    private ListView mDrawerList;
    private View mDTVFadeout;
    private View mDTVSplitLine;
    private View mDTVItem;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Position in mDrawerItems of the selected library row. onDrawerItemClick re-checks this row
     * when a non-library row is tapped, so the highlight stays on the library.
     */
    private int mCurrentSelectDrawerIndex;
    private DeviceManager mDeviceManager;
    /**
     * Read from launch extras in onCreate. When either this or mCanControlDTV is true, the DTV
     * entry opens DTVActivity instead of a single live stream.
     */
    private boolean mIsManager;
    private boolean mCanControlDTV;

    private boolean mIsLargeScreen;
    private DeviceManager.OnDeviceChangerListener mDeviceChangerListener;
    private boolean mIsSupportHideLibrary;
    /**
     * The same list instance is handed to mLibraryAdapter, so each batch of additions here is
     * followed by notifyDataSetChanged. Positions in this list are what gets stored under
     * "library_index".
     */
    private List<DrawerAdapter.DrawerItem> mDrawerItems;
    private DrawerAdapter mLibraryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolBar(R.id.toolbar);

        SynologyLog.d("");

        mTitle = mDrawerTitle = getTitle();
        // Defaults to true when the extra is absent, so a launch without it gets the DTVActivity
        // path.
        mIsManager = getIntent().getBooleanExtra("is_manager", true);
        mCanControlDTV = getIntent().getBooleanExtra("is_dtv", false);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mLeftDrawer = findViewById(R.id.left_drawer);
        mDrawerList = findViewById(R.id.drawer_list);
        mDTVFadeout = findViewById(R.id.drawer_item_dtv_fadeout);
        mDTVSplitLine = findViewById(R.id.drawer_item_dtv_split_line);
        mDTVItem = findViewById(R.id.drawer_item_dtv);

        mSettings = getSharedPreferences("Preference", MODE_PRIVATE);
        // The stored mode is the enum's name as written by switchViewMode. If the string is not a
        // valid constant, valueOf throws, the exception is only printed and Common.sNavigationMode
        // keeps whatever value it had.
        String theNavigationMode = mSettings.getString("view_mode", Common.NavigationMode.THUMBNAIL_GRID.toString());
        try {
            Common.sNavigationMode = Common.NavigationMode.valueOf(theNavigationMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDeviceManager = DeviceManager.getInstance(this);
        // Device discovery only rebuilds the options menu, so setupMenu can switch between the
        // select-player and playing-now items. The same instance is passed to startScan in onStart
        // and to stopScan in onStop.
        mDeviceChangerListener = new DeviceManager.OnDeviceChangerListener() {
            @Override
            public void onDeviceChange() {
                supportInvalidateOptionsMenu();
            }
        };

        mIsSupportHideLibrary = Utils.isSupportHideLibrary();
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        mDrawerItems = new ArrayList<>();
        // Must run before createDrawerItems, because the addFixLibrary methods call
        // notifyDataSetChanged on mLibraryAdapter, which is created here.
        initNavigationDrawer();

        // check if connect from tunnel, than show hint
        boolean connectFromTunnel = getIntent().getBooleanExtra("connect_from_tunnel", false);

        boolean showAgain = mSettings.getBoolean("ShowQuickConnFromTunnelWarn", true);
        // Rows are built at once unless the user asked not to be warned or the login did not come
        // through a tunnel. Otherwise building is deferred to the dialog's dismiss listener. That
        // listener fires after either button and after a cancel, so each path fills the drawer
        // once. The "don't remind" button stores its flag before the dismiss runs.
        if (!showAgain || !connectFromTunnel) {
            createDrawerItems();
        } else {
            AlertDialog aDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_title)
                    .setMessage(R.string.warn_quickconnect_tunnel)
                    .setPositiveButton(R.string.str_ok, null)
                    .setNegativeButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSettings.edit().putBoolean("ShowQuickConnFromTunnelWarn", false).apply();
                        }
                    }).create();
            aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    createDrawerItems();
                }
            });
            aDialog.show();
        }

        mDTVItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch depends on rights, then on the channel count. For example, one
                // streaming channel opens at once, three channels produce a three-entry context
                // menu, and none shows an error. The container is registered for a context menu
                // only around openContextMenu, so a long press on it shows nothing at other times.
                if (mIsManager || mCanControlDTV) {
                    Intent intent = new Intent(MainActivity.this, DTVActivity.class);
                    startActivity(intent);
                } else if (mStreamingChannels.size() == 1) {
                    // only one streaming channel, open it directly
                    openLiveStream(mStreamingChannels.get(0).getId());

                } else if (mStreamingChannels.size() > 1) {
                    // open pop menu to select
                    View anchorView = findViewById(R.id.container);
                    registerForContextMenu(anchorView);
                    openContextMenu(anchorView);
                    unregisterForContextMenu(anchorView);
                } else {
                    showError(getString(R.string.error_no_streaming));
                }
            }
        });

        // First tuner query; the drawer's onDrawerOpened repeats it each time the drawer opens.
        getDTVStatus();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SynologyLog.d(" ");
        // A DOWNLOAD_COMPLETE action, compared case-insensitively, jumps to the first library row
        // whose video type is DOWNLOAD. If the drawer has no such row, the intent is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            SynologyLog.d(" action = " + action);
            if (action.equalsIgnoreCase("com.zalvono.dsvideo.DOWNLOAD_COMPLETE")) {
                for (int i = 0; i < mDrawerItems.size(); i++) {
                    DrawerAdapter.DrawerItem item = mDrawerItems.get(i);
                    // The type is checked first because only type 2 rows are read through
                    // getLibrary here and in selectItem.
                    if (item.getType() == 2 && item.getLibrary().getVideoType() == Common.VideoType.DOWNLOAD) {
                        onDrawerItemClick(i);
                        break;
                    }
                }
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
        // The two zero arguments are the accessibility description resources. The anonymous
        // subclass swaps the toolbar title between mDrawerTitle while the drawer is open and
        // mTitle once it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this,                  // host Activity
                mDrawerLayout,         // DrawerLayout object
                getToolBar(),
                0,  // "open drawer" description for accessibility
                0  // "close drawer" description for accessibility
        )   {
            @Override
            public void onDrawerClosed(View drawerView) {
                updateToolBarTitle(mTitle);
                supportInvalidateOptionsMenu();
            }

            // Opening the drawer also re-queries tuners, so the DTV entry's visibility and channel
            // list are current whenever the user can see them.
            @Override
            public void onDrawerOpened(View drawerView) {
                updateToolBarTitle(mDrawerTitle);
                getDTVStatus();
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The adapter is built over mDrawerItems itself; later additions to that list reach the
        // ListView through notifyDataSetChanged.
        mLibraryAdapter = new DrawerAdapter(this, mDrawerItems);
        mDrawerList.setAdapter(mLibraryAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Row order is the settings row at position 0, then the fixed rows, then libraries appended
     * when the asynchronous load returns. The fixed-row methods set mFallbackLibIndex before that
     * load starts, so selectItemByRecord always has a fallback.
     */
    private void createDrawerItems() {
        // always show setting item
        mDrawerItems.add(DrawerAdapter.DrawerItem.createSettingItem(this));

        if (mIsSupportHideLibrary) {
            addFixLibraryV2();
        } else {
            addFixLibraryV1();
        }

        loadCustomLibraries();
    }

    /**
     * Used when hiding libraries is not supported, so every category is a fixed row here. The
     * download row depends on an API check. With it, rows are settings, download, collection,
     * movie, tvshow, home video, recording and header, which puts movie at 3. Without it, movie
     * sits at 2.
     */
    private void addFixLibraryV1() {
        DrawerAdapter.DrawerItem downloadItem = null;
        if (Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1)) {
            downloadItem =  DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_offline_collection), "0", "file_download"), R.drawable.nav_local);
            mDrawerItems.add(downloadItem);
        }

        DrawerAdapter.DrawerItem collectionItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.playlist_title), "0", "collection"), R.drawable.nav_playlist);
        DrawerAdapter.DrawerItem movieItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_movie), "0", "movie"), R.drawable.nav_movie);
        DrawerAdapter.DrawerItem tvshowItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_tvshow), "0", "tvshow"), R.drawable.nav_tvshow);
        DrawerAdapter.DrawerItem homevideoItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_home_video), "0", "home_video"), R.drawable.nav_homevideo);
        DrawerAdapter.DrawerItem recordingItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_tv_recorder), "0", "tv_record"), R.drawable.nav_rec);

        mDrawerItems.add(collectionItem);
        mDrawerItems.add(movieItem);
        mDrawerItems.add(tvshowItem);
        mDrawerItems.add(homevideoItem);
        mDrawerItems.add(recordingItem);
        mDrawerItems.add(DrawerAdapter.DrawerItem.createHeaderItem());

        mLibraryAdapter.notifyDataSetChanged();

        // select library which should be show first, if there is no record for what user select last time
        mFallbackLibIndex = mDrawerItems.indexOf(movieItem);
        // The movie row becomes the fallback and the provisional selection until
        // selectItemByRecord runs.
        mCurrentSelectedLibrary = mDrawerItems.get(mFallbackLibIndex).getLibrary();
        mCurrentSelectDrawerIndex = mFallbackLibIndex;
    }

    /**
     * Used when libraries can be hidden. Only download and collection are fixed; the movie,
     * tvshow, home video and recording rows come from the server list in addLoadedLibrary, and
     * only when visible. With settings at 0 and download at 1, collection at 2 is the fallback.
     */
    private void addFixLibraryV2() {
        // separate library that should be show at top location
        DrawerAdapter.DrawerItem downloadItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_offline_collection), "0", "file_download"), R.drawable.nav_local);
        DrawerAdapter.DrawerItem collectionItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.playlist_title),"0", "collection"), R.drawable.nav_playlist);
        mDrawerItems.add(downloadItem);
        mDrawerItems.add(collectionItem);

        mLibraryAdapter.notifyDataSetChanged();

        // select library which should be show first, if there is no record for what user select last time
        mFallbackLibIndex = mDrawerItems.indexOf(collectionItem);
        mCurrentSelectedLibrary = mDrawerItems.get(mFallbackLibIndex).getLibrary();
        mCurrentSelectDrawerIndex = mFallbackLibIndex;
    }

    private void loadCustomLibraries() {
        // The progress dialog is dismissed by the success and error callbacks below.
        showProgressDialog();
        ConnectionManager.getLibraryList(new ConnectionManager.OnGetLibraryListListener() {
            @Override
            public void onGetLibraryList(LibraryListVo result) {
                // Selection must follow the append, because the saved index may point at a row
                // that only exists once the server's libraries are added.
                addLoadedLibrary(result.getData().getLibraries());
                selectItemByRecord();
                dismissProgressDialogIfNeed();
            }

            @Override
            public void onGetError(int errCode) {
                // On error only the fixed rows exist, so the saved index is honored only if it
                // falls among them.
                dismissProgressDialogIfNeed();
                selectItemByRecord();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }

        });
    }

    /**
     * Keeps the server's order and skips libraries that are not visible. Entries with id "0"
     * become built-in category rows rather than rows built from the server object. A header is
     * inserted once, before the first custom library that comes after at least one id "0" entry.
     * For example, [0/movie, 0/tvshow, 5/custom] gives movie, tvshow, header, custom. If a custom
     * library comes first, no header is added before it.
     */
    private void addLoadedLibrary(List<LibraryListVo.Library> customLibraryItems) {
        List<DrawerAdapter.DrawerItem> itemList = new ArrayList<>();
        boolean isDefaultLibAdded = false;
        boolean isCustomLibAdded = false;

        for (LibraryListVo.Library library : customLibraryItems) {
            // Each library is prepared with initFilterData before isVisible is consulted.
            library.initFilterData();

            if (!library.isVisible()) {
                // library shouldn't be visible
                continue;
            }

            if (library.getId().equals("0")) {
                // default library(0) entries map to the built-in categories:
                // movie, tvshow, home_video, tv_recorder
                DrawerAdapter.DrawerItem homeCategoryItem = null;
                // New Library objects are built with resource titles and id "0". An id "0" entry
                // of any other video type adds no row but still counts toward the header rule.
                switch (library.getVideoType()) {
                    case MOVIE:
                        homeCategoryItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_movie), "0", "movie"), R.drawable.nav_movie);
                        break;
                    case TVSHOW:
                        homeCategoryItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_tvshow), "0", "tvshow"), R.drawable.nav_tvshow);
                        break;
                    case HOME_VIDEO:
                        homeCategoryItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_home_video), "0", "home_video"), R.drawable.nav_homevideo);
                        break;
                    case TV_RECORD:
                        homeCategoryItem = DrawerAdapter.DrawerItem.createLibraryItem(new LibraryListVo.Library(getString(R.string.tab_tv_recorder), "0", "tv_record"), R.drawable.nav_rec);
                        break;
                }
                if (homeCategoryItem != null) {
                    itemList.add(homeCategoryItem);
                }

                isDefaultLibAdded = true;
                continue;
            }

            if (isDefaultLibAdded && !isCustomLibAdded) {
                //first custom library, insert item in front for header
                itemList.add(DrawerAdapter.DrawerItem.createHeaderItem());
                isCustomLibAdded = true;
            }

            itemList.add(DrawerAdapter.DrawerItem.createLibraryItem(library, R.drawable.nav_library));
        }
        // The rows are added as one batch after the fixed rows, so the adapter is notified once.
        mDrawerItems.addAll(itemList);
        mLibraryAdapter.notifyDataSetChanged();
    }


    /**
     * Based on what user select at last time to select item for user
     */
    private void selectItemByRecord(){
        // The record is a list position, not a library id, so a changed server list can make the
        // same number land on a different library. It is used only when it is inside the list and
        // names a library row. For example, a saved 9 with only 7 rows falls back to
        // mFallbackLibIndex.
        int itemIndex = mSettings.getInt("library_index", mFallbackLibIndex);
        if (itemIndex < mDrawerItems.size() && mDrawerItems.get(itemIndex).getType() == 2) {
            mCurrentSelectedLibrary = mDrawerItems.get(itemIndex).getLibrary();
            selectItem(itemIndex);
        } else {
            selectItem(mFallbackLibIndex);
        }
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onDrawerItemClick(position);
        }
    }

    /**
     * Type 2 rows switch the library. Types 0 and 1 restore the check mark to the current library,
     * so the tapped row is not left highlighted, and type 1 also opens SettingActivity without
     * changing the library. Rows of any other type do nothing.
     */
    private void onDrawerItemClick(int position) {
        DrawerAdapter.DrawerItem item = mDrawerItems.get(position);
        if (item.getType() == 2) {
            selectItem(position);
        } else if(item.getType() == 0) {
            mDrawerList.setItemChecked(mCurrentSelectDrawerIndex, true);
        } else if (item.getType() == 1) {
            mDrawerList.setItemChecked(mCurrentSelectDrawerIndex, true);
            Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(settingIntent);
        }
    }

    /**
     * Position of the default library row, set by addFixLibraryV1 or addFixLibraryV2 and used when
     * no usable saved position exists.
     */
    private int mFallbackLibIndex;

    /**
     * Stored so that onDrawerClosed can put the library title back after the drawer title was
     * shown.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        updateToolBarTitle(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scanning runs only while the activity is started; onStop removes the same listener.
        mDeviceManager.startScan(mDeviceChangerListener);
    }

    @Override
    protected void onStop() {
        mDeviceManager.stopScan(mDeviceChangerListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cache and device connection are released only when the activity is destroyed, not when
        // it is merely stopped.
        clearAllCache();
        mDeviceManager.disconnectFromDevice();
        super.onDestroy();
        SynologyLog.d("");
    }

    private void clearAllCache() {
        CacheManager.getInstance().clear();
    }

    /**
     * Each success clears and rebuilds the channel list. The DTV entry is shown when any tuner
     * exists, even if none is streaming. For example, three tuners with streaming ids "-1", "4"
     * and "7" show the entry and yield two channels. An error hides the entry and empties the
     * list.
     */
    private void getDTVStatus() {
        ConnectionManager.getTunerList(new ConnectionManager.TunerListListener() {
            @Override
            public void onGetTunerList(TunerListVo result) {
                mStreamingChannels.clear();
                TunerListVo.Tuner[] tuners = result.getData().getTuners();
                if (tuners == null || tuners.length <= 0) {
                    setDTVVisibility(false);
                } else {
                    setDTVVisibility(true);
                    for (TunerListVo.Tuner tuner : result.getData().getTuners()) {
                        if (!tuner.getAdditional().getChannelStatus().getStreamingId().equals("-1")) {
                            IdNamePair channel = new IdNamePair(tuner.getId(), tuner.getTitle());
                            mStreamingChannels.add(channel);
                        }
                    }
                }
            }

            @Override
            public void onGetError(int errCode) {
                mStreamingChannels.clear();
                setDTVVisibility(false);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
    }

    private void setDTVVisibility(boolean isVisible) {

        // Tuner responses can arrive after the activity starts finishing; the views are then left
        // untouched.
        if (isFinishing()) {
            return;
        }
        if (isVisible) {
            mDTVItem.setVisibility(View.VISIBLE);
            mDTVFadeout.setVisibility(View.VISIBLE);
            mDTVSplitLine.setVisibility(View.VISIBLE);
        } else {
            mDTVItem.setVisibility(View.GONE);
            mDTVFadeout.setVisibility(View.GONE);
            mDTVSplitLine.setVisibility(View.GONE);
        }
    }

    /**
     * Three states: playing-now when a device is selected, select-player when devices exist but
     * none is selected, and neither otherwise. Nothing changes if either item is absent from the
     * inflated menu.
     */
    private void setupMenu(Menu menu) {
        MenuItem mSelectItem = menu.findItem(R.id.menu_select_player);
        MenuItem mConnectedItem = menu.findItem(R.id.menu_playing_now);
        if (mSelectItem != null && mConnectedItem != null) {
            if (mDeviceManager.isDeviceSelected()) {
                mSelectItem.setVisible(false);
                mConnectedItem.setVisible(true);
            } else if (mDeviceManager.hasAnyDevices()) {
                mSelectItem.setVisible(true);
                mConnectedItem.setVisible(false);
            } else {
                mSelectItem.setVisible(false);
                mConnectedItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mCurrentSelectedLibrary == null || mCurrentSelectedLibrary.getVideoType() == Common.VideoType.DOWNLOAD) {
            return true;
        }
        // Returning without inflating gives an empty toolbar menu before any library is selected
        // and for the download library. selectItem invalidates the menu after every switch, so
        // this is re-evaluated.
        getMenuInflater().inflate(R.menu.main, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home/hamburger tap and ends handling when
        // it consumes it.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_navigation:
                // Only grid and list alternate; any other mode stays as is but is still saved and
                // refreshed.
                if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_GRID) {
                    Common.sNavigationMode = Common.NavigationMode.THUMBNAIL_LIST;
                } else if (Common.sNavigationMode == Common.NavigationMode.THUMBNAIL_LIST) {
                    Common.sNavigationMode = Common.NavigationMode.THUMBNAIL_GRID;
                }
                switchViewMode();
                break;

            case R.id.menu_playing_now:
                // Both device dialogs only rebuild the menu on a change, which lets setupMenu pick
                // the matching item.
                mDeviceManager.showConnectedDeviceDialog(this, new DeviceManager.OnDeviceSelectChangeListener() {
                    @Override
                    public void onDeviceSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void onDeviceUnSelected(DeviceListVo.Device device) {
                        supportInvalidateOptionsMenu();
                    }
                });
                break;

            case R.id.menu_select_player:
                mDeviceManager.showDeviceListDialog(this, false,
                        new DeviceManager.OnDeviceSelectChangeListener() {
                            @Override
                            public void onDeviceSelected(DeviceListVo.Device device) {
                                supportInvalidateOptionsMenu();
                            }

                            @Override
                            public void onDeviceUnSelected(DeviceListVo.Device device) {
                                supportInvalidateOptionsMenu();
                            }
                        });
                break;
        }

        // Handled items also fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only fragments implementing Refreshable are refreshed; others are left alone.
     */
    private void refresh(boolean toClean) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof Refreshable) {
            ((Refreshable) currentFragment).refresh(toClean);
        }
    }

    private void switchViewMode() {
        // save last view state
        mSettings.edit().putString("view_mode", Common.sNavigationMode.toString()).apply();
        refresh(false);
    }

    /**
     * The progress dialog is shown once here, and whichever callback ends the chain dismisses it.
     * The raw preference skips HLS; otherwise HLS is tried first and raw on error, and both
     * attempts use the same profile read here.
     */
    private void openLiveStream(final String channelId) {
        final String profile = Common.getPlayProfile();
        showProgressDialog();
        if (Common.isLiveStreamPlayRaw()) {
            openRawLiveStream(channelId, profile);
        } else {
            openHLSLiveStream(channelId, profile);
        }
    }

    private void openHLSLiveStream(final String channelId, final String profile) {
        ConnectionManager.openLiveStream(channelId, "hls", profile, new ConnectionManager.OpenLiveStreamListener() {


            @Override
            public void onOpenLiveStream(LiveStreamVo result) {
                LiveStreamVo.LiveStream stream = result.getData();
                // The URL uses the format the server returned, which may differ from the requested
                // "hls". Only an actual "hls" result waits for the playlist download before
                // playing.
                final String url = ConnectionManager.getLiveStreamUrl(channelId, stream.getStreamId(), stream.getFormat());
                if (stream.getFormat().equals("hls")) {
                    ConnectionManager.downloadHLSPlayList(channelId, stream.getStreamId(), stream.getFormat(), new ConnectionManager.DownloadHLSFileListener() {
                        @Override
                        public void onDownloadHLSFile() {
                            dismissProgressDialogIfNeed();
                            playLiveStream(Common.getPlayIntent(url));
                        }

                        @Override
                        public void onGetError(int errCode) {
                            dismissProgressDialogIfNeed();
                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                        }
                    });
                } else {
                    dismissProgressDialogIfNeed();
                    playLiveStream(Common.getPlayIntent(url));
                }
            }

            // The dialog stays up here; the raw attempt inherits it and its callbacks dismiss it.
            @Override
            public void onGetError(int errCode) {
                // fall back to raw stream
                openRawLiveStream(channelId, profile);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
    }

    private void openRawLiveStream(final String channelId, final String profile) {
        ConnectionManager.openLiveStream(channelId, "raw", profile, new ConnectionManager.OpenLiveStreamListener() {
            @Override
            public void onOpenLiveStream(LiveStreamVo result) {
                LiveStreamVo.LiveStream stream = result.getData();
                String url = ConnectionManager.getLiveStreamUrl(channelId, stream.getStreamId(), stream.getFormat());
                playLiveStream(Common.getPlayIntent(url));
                dismissProgressDialogIfNeed();
            }

            @Override
            public void onGetError(final int errCode) {
                dismissProgressDialogIfNeed();
                // The error dialog appears first; only for code 105 does acknowledging it also
                // open the login page.
                showError(ErrorCode.getErrStrWithCode(errCode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (errCode == 105) {
                            Utils.showLoginPage(MainActivity.this);
                        }
                    }
                });
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }
        });
    }

    /**
     * A null intent means Common.getPlayIntent returned no player intent for the URL.
     */
    private void playLiveStream(Intent intent) {
        if (intent == null) {
            // no player available to handle the stream
            showError(getString(R.string.error_thirdparty_player));
            return;
        }

        startActivity(intent);
    }

    /**
     * Callers must pass a type 2 row, since the library is read from it directly. The position is
     * stored for selectItemByRecord. The fragment is chosen by video type: collection, download
     * and TV recording get their own pagers, and every other type, custom libraries included, gets
     * VideoPagerFragment.
     */
    private boolean selectItem(int position) {
        mCurrentSelectedLibrary = mDrawerItems.get(position).getLibrary();
        mCurrentSelectDrawerIndex = position;

        // save last library state
        mSettings.edit().putInt("library_index", position).apply();
        mLibraryAdapter.setSelectedItem(position);

        Common.VideoType videoType = mCurrentSelectedLibrary.getVideoType();
        if (videoType == Common.VideoType.COLLECTION) {
            replaceContentFragment(getCollectionPagerFragment());
        } else if (videoType == Common.VideoType.DOWNLOAD) {
            replaceContentFragment(new DownloadPagerFragment());
        } else if (videoType == Common.VideoType.TV_RECORD) {
            replaceContentFragment(RecordingPagerFragment.newInstance(mCurrentSelectedLibrary));
        } else {
            replaceContentFragment(VideoPagerFragment.newInstance(mCurrentSelectedLibrary));
        }

        // The menu is rebuilt because onCreateOptionsMenu depends on the new library's video type.
        supportInvalidateOptionsMenu();

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(position, true);
        setTitle(mCurrentSelectedLibrary.getTitle());
        mDrawerLayout.closeDrawer(mLeftDrawer);
        mLibraryAdapter.notifyDataSetChanged();

        return true;
    }

    private void replaceContentFragment(Fragment fragment) {
        try {
            // commitAllowingStateLoss lets a selection made from an asynchronous callback commit
            // even after the state was saved. Any exception is swallowed and the previous fragment
            // stays.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            // ignore failures when committing the fragment transaction
        }
    }

    /**
     * Back is consumed in order by an open drawer, then by the current pager fragment if it
     * handles it, and only then does the exit confirmation appear.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
            mDrawerLayout.closeDrawer(mLeftDrawer);
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof VideoPagerFragment && ((VideoPagerFragment) currentFragment).onBackPressed()) {// handle backpressed in VideoPagerFragment
            return;
        } else if (currentFragment instanceof CollectionPagerFragment && ((CollectionPagerFragment) currentFragment).onBackPressed()) {// handle backpressed in CollectionPagerFragment
            return;
        } else if (currentFragment instanceof  RecordingPagerFragment && ((RecordingPagerFragment) currentFragment).onBackPressed()) {// handle backpressed in RecordingPagerFragment
            return;
        }

        boolean canDownload = Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1);
        // Counts download rows whose status is "downloading" or "waiting". The plain leave dialog
        // is used when downloads are unsupported, the query returns no cursor or nothing is
        // pending.
        Cursor cursor = getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                null, "status = ? or " +
                "status = ? ",
                new String[]{"downloading", "waiting"}, null);
        if (!canDownload || cursor == null || cursor.getCount() == 0) {
            // show leave dialog
            String msg = getString(R.string.check_to_leave).replace("[__APPNAME__]", getString(R.string.app_name));

            // The app name is substituted into the "[__APPNAME__]" placeholder of the message.
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "is_login" is cleared before the superclass back handling finishes
                            // the screen.
                            mSettings.edit().putBoolean("is_login", false).apply();
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
                // Confirming deletes every download row whose status is not "completed", so
                // unfinished items do not remain after leaving.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.exit_when_downloading)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // remove non completed files
                                getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI,
                                        "status != ? ",
                                        new String[] {"completed"});
                                mSettings.edit().putBoolean("is_login", false).apply();
                                MainActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();

        }

        // The cursor is used only for its count, so it is closed as soon as the dialog has been
        // built.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each channel's list position becomes its menu item id, which onContextItemSelected uses
        // to look it up again.
        for (int i = 0; i < mStreamingChannels.size(); i++) {
            menu.add(0, i, 0, mStreamingChannels.get(i).getName());// group, id, order, title
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the channel's position in mStreamingChannels as it was when the menu was
        // built.
        openLiveStream(mStreamingChannels.get(item.getItemId()).getId());
        return super.onContextItemSelected(item);
    }

    /**
     * Each call builds a new pager for the current library, so switching back to collection always
     * starts fresh.
     */
    private Fragment getCollectionPagerFragment() {
        return CollectionPagerFragment.newInstance(mCurrentSelectedLibrary);
    }

}
