/*
 * Keeps one shared record of the device chosen for playback and drives the dialogs used to pick,
 * connect to and disconnect from it. Devices come from two sources: a list fetched from the server
 * through ConnectionManager, and Cast routes found by MediaRouter; getAllDevices merges both for
 * the picker. Picking an AirPlay or UPnP entry may first test a password, then marks the device
 * connected and starts RemotePlayService. Picking a Chromecast entry selects its MediaRouter
 * route, whose callback starts ChromeCastPlayService. A local broadcast later confirms the
 * connection or asks for a refresh, and the connected-device dialog redraws from whichever play
 * service is running.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.zalvono.dsvideo.Common.PlayDestination;
import com.zalvono.dsvideo.RemotePlayControlActivity.PlayState;
import com.zalvono.dsvideo.chromecast.ChromeCastPlayService;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.controller.DeviceListVo.Device;
import com.zalvono.dsvideo.vos.controller.PasswordCorrectVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DeviceManager {

    /**
     * Both actions travel only through LocalBroadcastManager, where the constructor registers the
     * receiver below for them.
     */
    public static final String ACTION_STATUS_UPDATE = "com.zalvono.dsvideo.action.STATUS_UPDATE"; // The action use to update status of dialog which is use for remote play devices.
    public static final String ACTION_POLLING_STARTED = "com.zalvono.dsvideo.action.POLLING_STARTED"; // The action use to tell connected dialog that the polling service has started.

    /**
     * Created on the first getInstance call and kept afterwards, so every caller shares the
     * selection, listeners and dialog fields below.
     */
    private static DeviceManager sInstance;

    private final Context mContext;
    private final MediaRouter mMediaRouter;
    private final MediaRouteSelector mMediaRouteSelector;
    /**
     * Callers that asked for a scan; each one is told whenever the merged device list may have
     * changed.
     */
    private final List<OnDeviceChangerListener> mDeviceChangerListeners;
    /**
     * Devices returned by the server on the last successful fetch; stays null until the first one
     * arrives and keeps its old value when a fetch fails.
     */
    private DeviceListVo.Device[] mRemoveDevices;
    /**
     * Null means playback is local; getPlayDestination, updateDialogViews and the disconnect path
     * all branch on this device's type.
     */
    private Device mSelectedDevice = null;
    /**
     * Set from the extras of the route MediaRouter reports as selected, and cleared when that
     * route is unselected or disconnectCastDevice runs.
     */
    private CastDevice mSelectedCastDevice;
    private Dialog mDeviceListDialog;
    /**
     * Only updateConnectionState changes this, so the connected dialog is redrawn exactly when the
     * state really changes.
     */
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    /**
     * The view fields from here down are bound each time showConnectedDeviceDialog inflates a
     * layout, and updateDialogViews writes into them.
     */
    private Toolbar mToolbar;
    private MaterialProgressBar mMaterialProgressBar;
    private ImageView mPosterView;
    private TextView mDeviceTitleText;
    private TextView mVideoTitleText;
    private View mDisconnectView;
    private TextView mPlayerInfo;
    private Dialog mConnectedDeviceDialog;
    private ProgressDialog mProgressDialog;
    private boolean mIsSupportChromecast = false;
    /**
     * True while the connected dialog is on screen; updateDialogViews does nothing otherwise, so
     * broadcasts never touch views of a dismissed dialog.
     */
    private boolean mIsConnectDialogShowing = false;
    private Activity mCurrentBindingActivity; // The activity currently bound to the dialogs.
    /**
     * One-shot hook passed to showDeviceListDialog; the polling broadcast uses it at most once and
     * then clears it, and disconnectFromDevice clears it too.
     */
    private AutoPlayListener mAutoPlayListener;

    /**
     * Handles the two local actions: the polling notice completes a pending connection, and a
     * status update only redraws the connected dialog.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_POLLING_STARTED)) {
                // The state may still be CONNECTING after a Chromecast pick, so it flips to
                // CONNECTED here and the progress dialog shown for a blocking pick closes.
                updateConnectionState(ConnectionState.CONNECTED);
                dismissProgressDialog();
                if (mAutoPlayListener != null) {
                    // Auto play starts only when the device isn't already playing or paused, so a
                    // running session isn't replaced. isRemotePlaying reads the selected device's
                    // type, so a device must be selected when this runs.
                    if (!isRemotePlaying()) {
                        mAutoPlayListener.startAutoPlay();
                        if (mConnectedDeviceDialog != null && mConnectedDeviceDialog.isShowing()) {
                            mConnectedDeviceDialog.dismiss();
                        }
                    }
                    // Cleared whether or not playback started, so a later polling notice can't
                    // start auto play a second time.
                    mAutoPlayListener = null;
                }

            } else if (action.equals(ACTION_STATUS_UPDATE)) {
                updateDialogViews();
            }
        }
    };
    /**
     * Each route change only prompts listeners to rebuild their lists; selecting and unselecting a
     * route start and stop the Chromecast play service.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyAllOnDeviceChangerListener();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyAllOnDeviceChangerListener();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyAllOnDeviceChangerListener();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {

            // The Cast device comes out of the route's extras bundle; ChromeCastPlayService is
            // started right after, presumably reading it through getSelectedCastDevice.
            mSelectedCastDevice = CastDevice.getFromBundle(info.getExtras());
            Intent intent = new Intent(mContext, ChromeCastPlayService.class);
            mContext.startService(intent);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
            // Reached when another route, such as the default one chosen by disconnectCastDevice,
            // replaces the Cast route; both selections are cleared and the service is stopped.
            updateConnectionState(ConnectionState.DISCONNECTED);
            mSelectedCastDevice = null;
            mSelectedDevice = null;

            Intent intent = new Intent(mContext, ChromeCastPlayService.class);
            mContext.stopService(intent);
        }
    };

    private DeviceManager(Context context) {
        mContext = context;
        mMediaRouter = MediaRouter.getInstance(context);
        // The selector limits discovery and filtering to Cast receivers of the given app id;
        // onFilterRoute and isRouteAvailable both test routes against it.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast("CAST_APP_ID"))
                .build();

        // Register LocalBroadcastManager
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STATUS_UPDATE);
        intentFilter.addAction(ACTION_POLLING_STARTED);
        localBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

        mDeviceChangerListeners = new ArrayList<>();

        // Check if support Chromecast
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored version code below the threshold, or no stored value (read as 0), leaves
        // Chromecast discovery off, and startScan then adds no MediaRouter callback.
        int mAppVersionCode = sharedPrefs.getInt("vs_version", 0);
        mIsSupportChromecast = mAppVersionCode >= 534;
    }

    /**
     * Not synchronized, so callers are expected to reach it from one thread; the context passed on
     * the first call is the one kept for good.
     */
    public static DeviceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }

        return sInstance;
    }

    /**
     * A listener added twice is notified twice, and each copy needs its own stopScan call, since
     * the list allows duplicates and remove drops one at a time.
     */
    public void startScan(OnDeviceChangerListener listener) {
        if (listener != null) {
            mDeviceChangerListeners.add(listener);
        }

        // Get devices from Video Station server
        ConnectionManager.getDeviceList(new ConnectionManager.GetDeviceListListener() {
            @Override
            public void onGetDeviceList(DeviceListVo vo) {
                // Replaces the whole server list with the newest response and then tells every
                // listener, which typically calls getAllDevices again.
                mRemoveDevices = vo.getData().getDevices();
                notifyAllOnDeviceChangerListener();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // Do nothing.
            }

            @Override
            public void onGetError(int errorCode) {
         	    // Do nothing.
            }
        });


        // Get devices from MediaRouter
        if (mIsSupportChromecast) {
            // Asks MediaRouter to actively discover Cast routes; the immediate notify lets
            // listeners show routes that are already known.
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            notifyAllOnDeviceChangerListener();
        }
    }

    /**
     * Only removes the listener; the server fetch and MediaRouter callback started by startScan
     * are left as they are.
     */
    public void stopScan(OnDeviceChangerListener listener) {
        if (listener != null) {
            mDeviceChangerListeners.remove(listener);
        }
    }

    /**
     * Iterates the live list, so a listener must not call startScan or stopScan from inside
     * onDeviceChange, or the loop throws ConcurrentModificationException.
     */
    private void notifyAllOnDeviceChangerListener() {
        for (OnDeviceChangerListener listener : mDeviceChangerListeners) {
            listener.onDeviceChange();
        }
    }

    /**
     * True when a Cast route other than the default one is available, using the same selector as
     * discovery.
     */
    public final boolean isRouteAvailable() {
        return mMediaRouter.isRouteAvailable(mMediaRouteSelector,
                MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }

    /**
     * Accepts a route only when it is not the default route, is enabled, and matches the Cast
     * selector. For example, the phone's own default route is rejected even though it is enabled.
     */
    public boolean onFilterRoute(MediaRouter.RouteInfo route) {
        return !(route.isDefault() || !route.isEnabled()) && route.matchesSelector(mMediaRouteSelector);

    }

    public boolean hasAnyDevices() {
        return !getAllDevices().isEmpty();
    }

    /**
     * Builds a fresh list each call: server devices first in server order, then one Device per
     * accepted MediaRouter route. The picker groups entries by walking this order.
     */
    public List<Device> getAllDevices() {
        List<Device> list = new ArrayList<>();

        // Get devices from Video Station.
        if (mRemoveDevices != null && mRemoveDevices.length > 0) {
            list.addAll(Arrays.asList(mRemoveDevices));
        }

        // Get devices from Media Router.
        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        // The route list is only scanned when it holds more than one route; with one route or
        // fewer nothing from MediaRouter is added.
        if (routes != null && routes.size() > 1) {
            for (MediaRouter.RouteInfo route : routes) {
                if (onFilterRoute(route)) {
                    list.add(Device.createDeviceFromRoute(route));
                }
            }
        }

        return list;
    }

    /**
     * No selection means LOCAL; a Chromecast-typed device means CHROMECAST; any other type,
     * AirPlay or UPnP included, means REMOTE_PLAY.
     */
    public PlayDestination getPlayDestination() {
        if (mSelectedDevice == null) {
            return PlayDestination.LOCAL;
        } else {
            if (mSelectedDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_CHROMECAST)) {
                return PlayDestination.CHROMECAST;

            } else {
                return PlayDestination.REMOTE_PLAY;
            }
        }
    }

    public Device getSelectedDevice() {
        return mSelectedDevice;
    }

    public boolean isDeviceSelected() {
        return !(mSelectedDevice == null);
    }

    public CastDevice getSelectedCastDevice() {
        return mSelectedCastDevice;
    }

    /**
     * Cancelling this dialog, by back press since outside taps are ignored, drops the connection
     * and closes both device dialogs. It doesn't just hide the wait.
     */
    private ProgressDialog createProgressDialog(final Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                disconnectFromDevice();
                if (mDeviceListDialog != null && mDeviceListDialog.isShowing()) {
                    mDeviceListDialog.dismiss();
                }

                if (mConnectedDeviceDialog != null && mConnectedDeviceDialog.isShowing()) {
                    mConnectedDeviceDialog.dismiss();
                }
            }
        });
        return dialog;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shorthand for the three-argument form without the progress dialog.
     */
    public void showConnectedDeviceDialog(final Activity activity,
                                          final OnDeviceSelectChangeListener listener) {
        showConnectedDeviceDialog(activity, false, listener);
    }

    /**
     * Inflates a new layout each call and rebinds every view field, so updateDialogViews always
     * writes to the latest dialog. Nothing is shown when no device is selected.
     */
    public void showConnectedDeviceDialog(final Activity activity, final boolean showProgress,
                                          final OnDeviceSelectChangeListener listener) {
        if (mSelectedDevice == null) {
            return;
        }
        mCurrentBindingActivity = activity;
        final View view = View.inflate(activity, R.layout.connected_device_dialog, null);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mMaterialProgressBar = (MaterialProgressBar) view.findViewById(com.zalvono.sylib.ui3.R.id.progress);
        mPosterView = (ImageView) view.findViewById(R.id.poster_view);
        mDeviceTitleText = (TextView) view.findViewById(R.id.device_title);
        mVideoTitleText = (TextView) view.findViewById(R.id.video_title);
        mDisconnectView = view.findViewById(R.id.disconnect);
        mPlayerInfo = (TextView) view.findViewById(R.id.player_info);

        // Must be set before updateDialogViews below, which returns at once while this flag is
        // false.
        mIsConnectDialogShowing = true;

        updateDialogViews();

        mConnectedDeviceDialog = new AlertDialog.Builder(mCurrentBindingActivity)
                        .setView(view)
                        .create();

        mDisconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The device is read before disconnectFromDevice nulls mSelectedDevice, so the
                // listener still learns which device was dropped.
                final Device device = mSelectedDevice;
                disconnectFromDevice();
                if (listener != null) {
                    listener.onDeviceUnSelected(device);
                }
                mConnectedDeviceDialog.dismiss();
            }
        });
        // Clearing the flag on dismiss makes later status broadcasts skip the views of this closed
        // dialog.
        mConnectedDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsConnectDialogShowing = false;
            }
        });
        mConnectedDeviceDialog.show();

        // The progress dialog stacks over the connected dialog and stays until the polling
        // broadcast dismisses it or the user cancels, which disconnects.
        if (showProgress) {
            mProgressDialog = createProgressDialog(mCurrentBindingActivity);
            mProgressDialog.show();

        }

    }

    /**
     * Safe to call with no selection, since it returns early. The Chromecast path goes through the
     * default route, whose unselect callback stops the Cast service; other types stop
     * RemotePlayService directly.
     */
    public void disconnectFromDevice() {
        if (mSelectedDevice == null) {
            return;
        }

        // Disconnect the selected device
        if (mSelectedDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_CHROMECAST)) {
            disconnectCastDevice();
        } else {
            Intent intent = new Intent(mContext, RemotePlayService.class);
            mContext.stopService(intent);
        }

        mSelectedDevice = null;
        // Dropping the auto-play hook keeps a late polling broadcast from starting playback on a
        // device no longer selected.
        mAutoPlayListener = null;
        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    /**
     * For example, moving from CONNECTING to CONNECTED redraws the toolbar title, but setting
     * CONNECTED twice redraws nothing the second time.
     */
    private void updateConnectionState(ConnectionState state) {
        if (state != mConnectionState) {
            mConnectionState = state;
            updateDialogViews();
        }
    }

    // Check if the selected device is remote playing.
    private boolean isRemotePlaying() {
        // Playback counts as present when the running service for the device's type reports
        // playing or paused; a missing service instance counts as no playback.
        boolean hasPlayback = false;
        if (mSelectedDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_CHROMECAST)) {
            final ChromeCastPlayService chromeCastService = ChromeCastPlayService.getInstance();
            if (chromeCastService != null &&
                    (chromeCastService.getPlayStatus() == VideoMessageChannel.PlayStatus.PLAYING
                            || chromeCastService.getPlayStatus() == VideoMessageChannel.PlayStatus.PAUSE)) {
                hasPlayback = true;
            }
        } else {
            final RemotePlayService remotePlayService = RemotePlayService.getInstance();
            if (remotePlayService != null &&
                    (remotePlayService.getPlayState() == PlayState.PLAYING
                            || remotePlayService.getPlayState() == PlayState.PAUSE)) {
                hasPlayback = true;
            }
        }

        return hasPlayback;
    }

    /**
     * Redraws the connected dialog from the connection state and from whichever play service
     * matches the selected device's type, and it runs on every status broadcast.
     */
    private void updateDialogViews() {
        if (!mIsConnectDialogShowing) {
            return;
        }

        if (mSelectedDevice == null) {
            return;
        }

        // The toolbar title follows the state, and the progress bar shows only while CONNECTING.
        if (mToolbar != null) {
            switch (mConnectionState) {
                case DISCONNECTED:
                    mToolbar.setTitle(R.string.disconnect_title);
                    mMaterialProgressBar.setVisibility(View.GONE);
                    break;
                case CONNECTING:
                    mToolbar.setTitle(R.string.connecting_title);
                    mMaterialProgressBar.setVisibility(View.VISIBLE);
                    break;
                case CONNECTED:
                    mToolbar.setTitle(R.string.connected_title);
                    mMaterialProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

        String videoTitle = null;
        Bitmap posterBitmap = null;
        Intent intent = null;

        // Get remote playing data if it plays remote device.
        boolean hasPlayback = false;
        // Title, poster and player intent are taken only while the service is playing or paused;
        // otherwise they stay null and the fallbacks below apply.
        if (mSelectedDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_CHROMECAST)) {
            final ChromeCastPlayService chromeCastService = ChromeCastPlayService.getInstance();
            if (chromeCastService != null &&
                    (chromeCastService.getPlayStatus() == VideoMessageChannel.PlayStatus.PLAYING
                            || chromeCastService.getPlayStatus() == VideoMessageChannel.PlayStatus.PAUSE)) {
                posterBitmap = chromeCastService.getPoster();
                videoTitle = chromeCastService.getVideoTitle();
                intent = chromeCastService.getPlayerIntent();
                hasPlayback = true;
            }
        } else {
            final RemotePlayService remotePlayService = RemotePlayService.getInstance();
            if (remotePlayService != null &&
                    (remotePlayService.getPlayState() == PlayState.PLAYING
                            || remotePlayService.getPlayState() == PlayState.PAUSE)) {
                posterBitmap = remotePlayService.getPoster();
                videoTitle = remotePlayService.getVideoTitle();
                intent = remotePlayService.getPlayerIntent();
                hasPlayback = true;
            }
        }

        // Set poster
        if (mPosterView != null) {
            // A recycled bitmap can't be drawn, so it is treated like a missing poster and
            // replaced by the device-type image.
            if (posterBitmap != null && !posterBitmap.isRecycled()) {
                mPosterView.setImageBitmap(posterBitmap);
            } else {
                final Resources resources = mContext.getResources();
                int resId = getBigImageResByDeviceType(mSelectedDevice.getType());

                // The large device image is decoded down toward the poster view's dimensions
                // rather than at full resource size.
                final int posterWidth = (int) resources.getDimension(R.dimen.connected_device_poster_width);
                final int posterHeight = (int) resources.getDimension(R.dimen.connected_device_poster_height);
                final Bitmap logoBitmap = Utils.decodeSampledBitmapFromResource(
                        resources, resId, posterWidth, posterHeight);

                mPosterView.setImageBitmap(logoBitmap);
            }
        }

        // Set device title
        if (mDeviceTitleText != null && !TextUtils.isEmpty(mSelectedDevice.getTitle())) {
            mDeviceTitleText.setText(mSelectedDevice.getTitle());
        }

        // Set video title
        if (mVideoTitleText != null) {
            // With no playback, or an empty title from the service, the view shows the "no video"
            // string.
            if (TextUtils.isEmpty(videoTitle)) {
                mVideoTitleText.setText(R.string.no_video_play);
            } else {
                mVideoTitleText.setText(videoTitle);
            }
        }

        // Set player info button
        if (mPlayerInfo != null) {
            // The player button only works while playback is reported; it is redrawn on every
            // update with the current intent.
            mPlayerInfo.setEnabled(hasPlayback);
        }

        // Copied to a final local so the click listener below holds the intent from this redraw.
        final Intent playerIntent = intent;
        mPlayerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerIntent != null) {
                    mCurrentBindingActivity.startActivity(playerIntent);
                }
                mConnectedDeviceDialog.dismiss();
            }
        });
    }

    /**
     * Chooses the large image for the dialog poster: AirPlay and Chromecast have their own, and
     * every other type, UPnP included, gets the generic one. A null type also falls through to the
     * generic image.
     */
    private int getBigImageResByDeviceType(String type) {
        int resId;
        if (DeviceListVo.Device.DEVICE_TYPE_AIRPLAY.equals(type)) {
            resId = R.drawable.icon_device_apple2;
        } else if (DeviceListVo.Device.DEVICE_TYPE_CHROMECAST.equals(type)) {
            resId = R.drawable.icon_device_chromecast2;
        } else {
            resId = R.drawable.icon_device_other2;
        }
        return resId;
    }

    /**
     * Does nothing when no Cast device is held; selecting the default route makes MediaRouter
     * unselect the Cast route, which fires onRouteUnselected.
     */
    public void disconnectCastDevice() {
        if (mSelectedCastDevice != null) {
            // Disconnect Cast device by selecting the default route.
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
            mSelectedCastDevice = null;
        }
    }

    /**
     * Shorthand for the four-argument form without an auto-play hook.
     */
    public void showDeviceListDialog(final Activity activity, final boolean isBlocking,
                                     final OnDeviceSelectChangeListener listener) {
        showDeviceListDialog(activity, isBlocking, listener, null);
    }

    /**
     * Takes a snapshot of getAllDevices when called; devices found later don't appear until the
     * dialog is opened again. The auto-play hook is stored even if the user picks nothing.
     */
    public void showDeviceListDialog(Activity activity, final boolean isBlocking,
                                     final OnDeviceSelectChangeListener listener,
                                     final AutoPlayListener autoPlayListener) {

        // Create and show device list dialog
        mCurrentBindingActivity = activity;
        mAutoPlayListener = autoPlayListener;
        final View view = View.inflate(activity, R.layout.devices_dialog, null);
        final ListView listView = (ListView) view.findViewById(R.id.list);

        mDeviceListDialog = new AlertDialog.Builder(mCurrentBindingActivity)
                        .setView(view)
                        .create();

        final List<Device> devices = getAllDevices();
        final DeviceAdapter adapter = new DeviceAdapter(mCurrentBindingActivity, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DeviceAdapter.DeviceListItem deviceListItem = (DeviceAdapter.DeviceListItem) adapter.getItem(position);
                // Header rows carry no device, so a tap on one is ignored and the dialog stays
                // open.
                if (deviceListItem.getType() ==  DeviceAdapter.DeviceListItem.TYPE_HEADER) {
                    // Click item is header, return
                    return;
                }

                final Device device = deviceListItem.getDevice();
                final String deviceType = device.getType();
                // AirPlay and UPnP are both server-managed players; a password-protected one goes
                // through testPassword, which starts with no password and prompts if that fails.
                if (DeviceListVo.Device.DEVICE_TYPE_AIRPLAY.equals(deviceType)
                        || DeviceListVo.Device.DEVICE_TYPE_UPNP.equals(deviceType)) {
                    if (device.isPasswordProtected()) {
                        DeviceManager.this.testPassword(device, null, isBlocking, listener);
                    } else {
                        DeviceManager.this.selectedRemotePlayDevice(device, isBlocking, listener);
                    }
                } else if (DeviceListVo.Device.DEVICE_TYPE_CHROMECAST.equals(deviceType)) {
                    // A Chromecast entry is matched back to its MediaRouter route by comparing the
                    // route name with the device title, among routes accepted by onFilterRoute.
                    List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
                    if (routes != null && routes.size() > 0) {
                        for (MediaRouter.RouteInfo route : routes) {
                            if (onFilterRoute(route)) {
                                String name = route.getName();
                                if (name.equals(device.getTitle())) {
                                    mSelectedDevice = device;
                                    mMediaRouter.selectRoute(route);
                                    listener.onDeviceSelected(mSelectedDevice);
                                    // CONNECTING holds until the polling broadcast arrives, which
                                    // then sets CONNECTED and closes the progress dialog shown
                                    // when isBlocking is true.
                                    updateConnectionState(ConnectionState.CONNECTING);

                                    showConnectedDeviceDialog(mCurrentBindingActivity, isBlocking, listener);
                                }
                            }
                        }
                    }
                }
                // Reached for every device tap, including a Chromecast entry with no matching
                // route, so the list dialog always closes once a device row is chosen.
                mDeviceListDialog.dismiss();
            }
        });
        mDeviceListDialog.show();
    }

    /**
     * Marks the device CONNECTED before showing the dialog so its title already reads connected,
     * then tells the listener and starts RemotePlayService.
     */
    private void selectedRemotePlayDevice(Device device, boolean isBlocking,
                                          OnDeviceSelectChangeListener listener) {

        mSelectedDevice = device;
        updateConnectionState(ConnectionState.CONNECTED);
        showConnectedDeviceDialog(mCurrentBindingActivity, isBlocking, listener);
        if (listener != null) {
            listener.onDeviceSelected(mSelectedDevice);
        }

        // Start Remote Play service.
        Intent intent = new Intent(mContext, RemotePlayService.class);
        mContext.startService(intent);
    }

    /**
     * A null password asks the server whether the device opens without one, or with one it already
     * stores; a wrong answer leads to inputPassword, which calls back here, so the cycle repeats
     * until the password is accepted or the prompt is abandoned.
     */
    private void testPassword(final Device device, final String password, final boolean isBlocking,
                              final OnDeviceSelectChangeListener listener) {
        final ProgressDialog dialog = new ProgressDialog(mCurrentBindingActivity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));
        dialog.show();

        // Check if device password is correct or not. If wrong, user may input new password.
        ConnectionManager.testPassword(device.getId(), password, new ConnectionManager.TestPasswordListener() {
            @Override
            public void onPasswordTested(PasswordCorrectVo vo) {
                dialog.dismiss();
                if (vo.getData().isCorrect()) {
                    DeviceManager.this.selectedRemotePlayDevice(device, isBlocking, listener);
                    // Only a password the user typed is saved for the device; the first null
                    // attempt stores nothing.
                    if (password != null) {
                        ConnectionManager.setPassword(device.getId(), password);
                    }
                } else {
                    // wrong password
                    inputPassword(device, isBlocking, listener);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // Do nothing.
            }

            @Override
            public void onGetError(int errorCode) {
                // Error code 10 leads to logout.
                if (errorCode == ErrorCode.ERROR_SSL) {
                    Utils.displayErrorThenLogout(mCurrentBindingActivity, errorCode);
                } else {
                    new AlertDialog.Builder(mCurrentBindingActivity)
                            .setTitle(R.string.error)
                            .setMessage(ErrorCode.getErrStrWithCode(errorCode))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The typed text is sent as-is, so an empty entry is tested as an empty password and not as
     * null.
     */
    private void inputPassword(final Device device, final boolean isBlocking,
                               final OnDeviceSelectChangeListener listener) {
        Common.getInputDialog(mCurrentBindingActivity, R.string.renderer_password_title, new Common.OnInputConfirmListener() {
            @Override
            public void onInputConfirm(EditText input) {
                String password = input.getText().toString();
                testPassword(device, password, isBlocking, listener);
            }
        }).show();
    }

    /**
     * Flattens devices into list rows, placing a header before the first AirPlay or UPnP device
     * and before the first Chromecast device. With input order remote, remote, cast, the rows are
     * header, remote, remote, header, cast.
     */
    private static class DeviceAdapter extends BaseAdapter {

        private final List<DeviceListItem> mDeviceItems;
        private final LayoutInflater mInflater;

        public DeviceAdapter(Context context, List<Device> devices) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDeviceItems = new ArrayList<>();
            boolean addAirplayHeader = false;
            boolean addChromecastHeader = false;
            for (DeviceListVo.Device device : devices) {
                final String type = device.getType();
                // Each header is added once at most, so devices of a kind that appear after other
                // kinds sit under whichever header came last.
                if (!addAirplayHeader) {
                    if (type.equals(DeviceListVo.Device.DEVICE_TYPE_AIRPLAY)
                            || type.equals(DeviceListVo.Device.DEVICE_TYPE_UPNP)) {
                        mDeviceItems.add(new DeviceListItem(context.getString(R.string.title_remote_player)));
                        addAirplayHeader = true;
                    }
                }

                if (!addChromecastHeader) {
                    if (device.getType().equals(DeviceListVo.Device.DEVICE_TYPE_CHROMECAST)) {
                        mDeviceItems.add(new DeviceListItem("Chromecast"));
                        addChromecastHeader = true;
                    }
                }

                mDeviceItems.add(new DeviceListItem(device));
            }
        }

        @Override
        public int getCount() {
            return mDeviceItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mDeviceItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, since rows have no stable identifier.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return mDeviceItems.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values returned by getItemViewType, so ListView only hands back a
            // recycled view made for the same row type.
            return DeviceListItem.TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            View v = convertView;
            // Only a new row view is inflated; a recycled one already has the right layout because
            // recycling keeps view types apart.
            if (v == null) {
                switch (type) {
                    case DeviceListItem.TYPE_DEVICE:
                        v = mInflater.inflate(R.layout.device_list_item, parent, false);
                        break;
                    case DeviceListItem.TYPE_HEADER:
                        v = mInflater.inflate(R.layout.item_profile_header, parent, false);
                        break;
                    default:
                        break;
                }
            }

            final DeviceListItem device = mDeviceItems.get(position);
            switch (type) {
                case DeviceListItem.TYPE_DEVICE:
                    TextView title = (TextView) v.findViewById(androidx.media.R.id.title);
                    TextView info = (TextView) v.findViewById(R.id.info);
                    ImageView image = (ImageView) v.findViewById(androidx.media.R.id.icon);

                    DeviceListVo.Device deviceVo = device.getDevice();
                    title.setText(deviceVo.getTitle());

                    String nowPlaying = deviceVo.getNowPlaying();
                    // The now-playing line is hidden when empty, so the row shows only the title
                    // and icon.
                    if (TextUtils.isEmpty(nowPlaying)) {
                        info.setVisibility(View.GONE);
                    } else {
                        info.setVisibility(View.VISIBLE);
                    }
                    info.setText(nowPlaying);

                    String deviceType = deviceVo.getType();
                    if (DeviceListVo.Device.DEVICE_TYPE_AIRPLAY.equals(deviceType)) {
                        image.setImageResource(R.drawable.icon_device_apple);
                    } else if (DeviceListVo.Device.DEVICE_TYPE_CHROMECAST.equals(deviceType)) {
                        image.setImageResource(R.drawable.icon_device_chromecast);
                    } else {
                        image.setImageResource(R.drawable.icon_device_other);
                    }
                    break;
                case DeviceListItem.TYPE_HEADER:
                    TextView deviceType2 = (TextView) v.findViewById(R.id.profile_header);
                    deviceType2.setText(device.getTitle());
                    break;
                default:
                    break;
            }
            return v;
        }

        /**
         * A list row that is either a header with only a title, or a device row whose title is
         * copied from its device.
         */
        private static class DeviceListItem {
            // Type 0: header
            // Type 1: device
            public static final int TYPE_COUNT = 2;
            public static final int TYPE_HEADER = 0;
            public static final int TYPE_DEVICE = 1;

            private final int mType;
            private final String mTitle;
            /**
             * Stays null for header rows; callers must check getType before using it.
             */
            private DeviceListVo.Device mDevice;

            public DeviceListItem(String title) {
                mType = TYPE_HEADER;
                mTitle = title;
            }

            public DeviceListItem(DeviceListVo.Device device) {
                mType = TYPE_DEVICE;
                mTitle = device.getTitle();
                mDevice = device;
            }

            public int getType() {
                return mType;
            }

            public String getTitle() {
                return mTitle;
            }

            public DeviceListVo.Device getDevice() {
                return mDevice;
            }
        }
    }

    /**
     * Called with no arguments whenever either source may have changed; listeners re-read
     * getAllDevices.
     */
    public interface OnDeviceChangerListener {
        void onDeviceChange();
    }

    /**
     * Selection is reported once a device is chosen; unselection is reported from the connected
     * dialog's disconnect button with the device that was dropped.
     */
    public interface OnDeviceSelectChangeListener {
        void onDeviceSelected(Device device);
        void onDeviceUnSelected(Device device);
    }

    /**
     * Invoked at most once per device list dialog, after the polling broadcast confirms the
     * connection and no playback is running.
     */
    public interface AutoPlayListener {
         void startAutoPlay();
    }

    /**
     * Drives the connected dialog's title and progress bar; Chromecast picks pass through
     * CONNECTING, while remote players go straight to CONNECTED.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }
}
