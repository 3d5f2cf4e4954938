/*
 * Drives a cast session from the phone: it binds to ChromeCastPlayService, hands it the stream,
 * subtitle and poster URIs from the launching intent, and then mirrors the service's play state,
 * position and repeat mode into the seek bar and buttons through service callbacks. Subtitle,
 * subtitle sync, subtitle size and audio track choices are made in dialogs and fragments. Each
 * choice is sent to the service and saved to the server through ConnectionManager. Changing the
 * audio track, or pressing play after a stop, opens a new stream through a chain: it fetches the
 * file record, then the track list, then runs OpenCastStreamHelper, whose success callbacks build
 * external URLs and restart playback. Network tasks started here are kept so onDestroy can abort
 * them before unbinding.
 */
package com.zalvono.dsvideo.chromecast;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.cast.CastDevice;
import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.DeviceManager;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.OpenCastStreamHelper;
import com.zalvono.dsvideo.PlayerAudioTracksFragment;
import com.zalvono.dsvideo.PlayerSubtitleFragment;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.VideoMessageChannel;
import com.zalvono.dsvideo.VolumeDialog;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.net.video.VSErrorCode;
import com.zalvono.dsvideo.setting.AmeManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.StreamInfo;
import com.zalvono.dsvideo.vos.video.SubtitleOffsetVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Controller screen for the selected cast device; it implements the subtitle picker, audio track
 * picker and stream opener callbacks, so those components report their results back into this
 * activity.
 */
public class ChromeCastControlActivity extends ToolbarActivity implements PlayerSubtitleFragment.Callback, PlayerAudioTracksFragment.Callbacks, OpenCastStreamHelper.OpenCastStreamListener {

    private static final String TAG = ChromeCastControlActivity.class.getSimpleName();

    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_WEBM = "webm";
    public static final String FORMAT_HLS = "hls";

    /**
     * The item holds the ids (video, file, subtitle, track), title, type, subtitle size, format
     * and resume position sent to the service, and the URI holder holds the matching video, poster
     * and subtitle URIs; both start from the intent and are later overwritten from the service in
     * onDataChange.
     */
    private ChromeCastStreamingItem mStreamingItem;
    private ChromeCastStreamingUri mStreamingUri;
    private CastDevice mSelectedDevice;
    /**
     * Set in onServiceConnected; the button, menu, dialog and callback handlers use it directly,
     * so they rely on the binding having completed.
     */
    private ChromeCastPlayService mService;

    private SeekBar mSeekBar;
    private TextView mPlayingTime;
    private TextView mDuration;
    private TextView mTitleTextView;
    private ProgressDialog mDialog;

    private ImageButton mPlay;
    private ImageButton mStop;
    private ImageButton mVolume;
    private SimpleDraweeView mPoster;

    /**
     * Audio tracks of the current file and the one in use; the empty track list also marks a stage
     * in openNewCastStreaming, which fetches tracks while it is empty.
     */
    private List<AudioTrackVo.TrackInfo> mTracks;
    private AudioTrackVo.TrackInfo mSelectedTrack;
    /**
     * Subtitles known for the file and the selected one; a non-empty list is one of the conditions
     * that makes the profile menu entry visible.
     */
    private List<PlayerSubtitleFragment.SubItem> mSubtitles;
    private PlayerSubtitleFragment.SubItem mSelectedSubtitle;

    /**
     * Menu codes in display order; the adapters and the item click handlers both index these lists
     * by row position, so the list and the rows always line up.
     */
    private ArrayList<Integer> mProfileMenuItems;
    private ArrayList<Integer> mMenuItems;
    private ProfileMenuAdapter mProfileMenuAdapter;
    /**
     * Holds whichever menu dialog was opened last, so its item click handler can dismiss it after
     * opening the chosen sub-dialog.
     */
    private AlertDialog mMenuDialog;
    private TextView mSubtitleTimeValue;

    /**
     * Sync slider position, where 50 means no shift and each step is a quarter second (see
     * getSyncTime); the tmp value tracks the dialog slider until OK is pressed, so Cancel leaves
     * the committed value untouched.
     */
    private int mSubtitleProgress = 50;
    private int mSubtitleTmpProgress = 50;
    /**
     * Copied from the service in updateUI; when false, the seek bar's touch listener consumes
     * touches so the bar cannot be dragged.
     */
    private boolean mSeekable = true;

    /**
     * File record of the video, filled by the first stage of openNewCastStreaming; it is needed to
     * open a stream, to build the subtitle and watch-status URLs and for the codec error text.
     */
    private VideoItem.File mFile;
    /**
     * Latest network request started here; most requests are also added to mPendingTasks so
     * onDestroy can abort them.
     */
    private NetworkTask mOpenStreamTask;
    private final List<NetworkTask> mPendingTasks = new ArrayList<>();
    private OpenCastStreamHelper mOpenStreamHelper;

    /**
     * True while the user drags the seek bar and for one second after release; while set, updateUI
     * does not move the bar or rewrite the duration for playing or paused states.
     */
    private boolean mIsSeekBarTouched = false;
    /**
     * Tells onDestroy whether a connection was made, so the service callback is only removed after
     * it was added.
     */
    private boolean mIsBound;
    private Handler mUIHandler;

    /**
     * Single connection and callback instances, so the same objects are passed to bind and unbind
     * and to addCallBack and removeCallBack.
     */
    private final ServiceConnection mConnection = new CastServiceConnection();
    private final ChromeCastPlayService.CallBacks mCallBacks = new ServiceCallBack();

    /**
     * Overflow menu code; it shares the value 0 with MENU_SUBTITLE, but the two codes live in
     * separate lists (mMenuItems and mProfileMenuItems) and separate switches.
     */
    public static final int MENU_REPEAT = 0;

    /**
     * Profile menu codes subtitle 0, sync 1, size 2 and audio track 3 are distinct within
     * mProfileMenuItems and serve as switch keys in its click handler and adapter.
     */
    public static final int MENU_SUBTITLE = 0;
    public static final int MENU_AUDIO_TRACK = 3;

    /**
     * Time of the last repeat-mode change or refresh; with the 1000 ms interval, updateUI pulls
     * the service's repeat mode at most about once a second and does not overwrite a mode the user
     * picked less than a second ago.
     */
    private long mRepeatLastUpdate = 0;
    private final int mRepeatUpdateInterval = 1000;
    private VideoMessageChannel.RepeatMode mRepeatMode = VideoMessageChannel.RepeatMode.NONE;
    public static final int MENU_SUBTITLE_SYNC = 1;
    public static final int MENU_SUBTITLE_SIZE = 2;

    /**
     * Radio buttons of the repeat dialog that is open, read by its OK handler.
     */
    RadioButton mRepeatNoneButton;
    RadioButton mRepeatOneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_page_chromecast);

        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        mSeekBar = (SeekBar) findViewById(R.id.PlayerPage_SeekBar);
        mPlay = (ImageButton) findViewById(R.id.PlayerPage_ButtonPlay);
        mStop = (ImageButton) findViewById(R.id.PlayerPage_ButtonStop);
        mVolume = (ImageButton) findViewById(R.id.PlayerPage_ButtonVolume);
        mTitleTextView = (TextView) findViewById(R.id.PlayerPage_TitleBar);
        mDuration = (TextView) findViewById(R.id.PlayerPage_Duration);
        mPlayingTime = (TextView) findViewById(R.id.PlayerPage_PlayingTime);
        mPoster = (SimpleDraweeView)findViewById(R.id.PlayerPage_ThumbImageView);

        // Created on the main thread in onCreate; used only to post the delayed clear of the
        // seek-touch flag.
        mUIHandler = new Handler();
        // Loading dialog shown by play() while a stream is handed to the device; the service's
        // play start or stop callback dismisses it, and cancelling it leaves the screen through
        // onBackPressed.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDialog.dismiss();
                onBackPressed();
            }
        });

        mPlay.setOnClickListener(new PlayClickListener());
        mStop.setOnClickListener(new StopClickListener());
        mVolume.setOnClickListener(new VolumeClickListener());
        // The touch listener decides whether a drag is allowed; the change listener seeks on
        // release and updates the time label.
        mSeekBar.setOnTouchListener(new SeekBarTouchListener());
        mSeekBar.setOnSeekBarChangeListener(new SeekBarSeekListener());

        mTracks = new ArrayList<>();
        mSubtitles = new ArrayList<>();
        // Without a selected device there is nothing to control, so the activity closes before
        // binding; onDestroy checks the same field before unbinding.
        mSelectedDevice = DeviceManager.getInstance(this).getSelectedCastDevice();

        // mSelectedDevice may be null due to some reasons.
        if (mSelectedDevice == null) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Both holders read their fields from the intent extras, and initUI then shows poster,
            // device name and title.
            mStreamingItem = new ChromeCastStreamingItem(intent);
            mStreamingUri = new ChromeCastStreamingUri(intent);
            initUI();
        }
        // The locally stored subtitle size replaces the intent's value, then the subtitle name and
        // audio track are looked up asynchronously so the profile menu can show them.
        mStreamingItem.setSubtitleSize(Utils.getChromecastSubtitleSize());
        getSelectedSubtitle();
        getSelectedTrack();

        // Bind to ChromeCastPlayService then this activity will get callback from it.
        bindService(new Intent(this, ChromeCastPlayService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Applies a repeat mode chosen in the dialog: it does nothing when the service reports it
     * cannot operate, otherwise it stores the mode, stamps the time so updateUI leaves the mode
     * alone for a second, and tells the service to loop or not. A mode other than NONE or
     * REPEAT_ONE only refreshes the timestamp.
     */
    private void onClickRepeat(VideoMessageChannel.RepeatMode mode) {
        if (!mService.canOperate()) {
            return;
        }
        mRepeatLastUpdate = System.currentTimeMillis();
        if (mode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)) {
            mRepeatMode = VideoMessageChannel.RepeatMode.REPEAT_ONE;
            mService.repeat(true);
        } else if (mode.equals(VideoMessageChannel.RepeatMode.NONE)) {
            mRepeatMode = VideoMessageChannel.RepeatMode.NONE;
            mService.repeat(false);
        }
    }

    /**
     * Loads the poster through Fresco into the center-cropped view; a null poster URI leaves the
     * view as it is.
     */
    private void downloadPoster() {
        if (mStreamingUri.getPosterUri() == null) {
            return;
        }
        Uri uri = Uri.parse(mStreamingUri.getPosterUri());
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();
        mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPoster.setController(controller);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys open the volume dialog only when the remote volume preference is on and the
        // service is bound.
        if (canControlVolume() && mService != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mService.setVolume(mService.getVolume());
                showVolumeDialog();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mService.setVolume(mService.getVolume());
                showVolumeDialog();
            }
            // Volume up and down are reported as handled so they only open the dialog; any other
            // key goes to the default handling.
            return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        // Clears the shared CacheManager each time this activity's finish runs, including the
        // finish calls from errors, disconnects and the stop button.
        CacheManager.getInstance().clear();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: abort the stream opener, then the queued requests, then the latest
        // request, and only then detach from the service.
        if (null != mOpenStreamHelper) {
            mOpenStreamHelper.abortCastStreamTask();
            mOpenStreamHelper = null;
        }

        // mOpenStreamTask is skipped here because it is aborted and nulled just below.
        for (NetworkTask task : mPendingTasks) {
            if (null != task && task != mOpenStreamTask) {
                task.abort();
            }
        }
        mPendingTasks.clear();

        if (null != mOpenStreamTask) {
            mOpenStreamTask.abort();
            mOpenStreamTask = null;
        }

        // de-register callback for asking information to service
        if (mIsBound) {
            mService.removeCallBack(mCallBacks);
            mIsBound = false;
        }
        // Binding only happens in onCreate after a device was found; unbinding a connection that
        // was never bound throws IllegalArgumentException.
        if (mSelectedDevice != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    private class CastServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type to reach the service instance
            // directly.
            ChromeCastPlayService.PlayBackBinder binder = (ChromeCastPlayService.PlayBackBinder) service;
            mService = binder.getService();

            mIsBound = true;
            // Controls are synced first, then the callback is registered so later state changes
            // arrive through ServiceCallBack.
            updateUI();
            mService.addCallBack(mCallBacks);

            // With a video URI from the intent, a stream is started and the intent's subtitle
            // applied; without one, the session already on the device is only observed.
            if (mStreamingUri.getVideoUri() != null) {
                play();

                // Set subtitle to cast device
                setSubtitle(mStreamingItem.getSubtitleId());
            }

            if (needRefreshRepeat()) {
                updateRepeat();
            }

            // Pulls ids and URIs from the service so the local item matches what is playing,
            // whether it was just started or already running.
            onDataChange();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService keeps its last reference.
            mIsBound = false;
        }
    }

    /**
     * Receives service events: play start and stop dismiss the loading dialog, a device disconnect
     * closes the screen, and data or URI changes refresh the local copies.
     */
    private class ServiceCallBack implements ChromeCastPlayService.CallBacks {
        @Override
        public void onUIUpdate() {
            updateUI();
        }

        @Override
        public void onDeviceDisconnect() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            finish();
        }

        @Override
        public void onPlayStart() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onPlayStop() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onVideoUriChange() {
            // A new video on the device brings a new poster and title, which initUI then reloads.
            mStreamingUri.setPosterUri(mService.getPosterUri());
            mStreamingItem.setVideoTitle(mService.getVideoTitle());
            initUI();
        }

        @Override
        public void onDataChange() {
            ChromeCastControlActivity.this.onDataChange();
        }
    }

    /**
     * Opens the volume dialog seeded with the service's current volume.
     */
    private void showVolumeDialog() {
        VolumeDialog dialog = new VolumeDialog(this, mService.getVolume());
        dialog.show();
    }

    /**
     * Derives the subtitle id from the service's subtitle URI, keeping the item's current id when
     * the URI is null or matches none of the cases. A get URI yields the decoded subtitle_id
     * value: for ...method=get&subtitle_id=a%20b&x=1, i moves 12 characters past the parameter
     * name, j is the next ampersand, and the result is "a b". A discover URI yields "discover",
     * and an empty URI yields an empty id.
     */
    private String getSubtitleIdFromUri() {
        String subtitleId = mStreamingItem.getSubtitleId();
        String currentSubtitleUri = mStreamingUri.getSubtitleUri();
        if (null != currentSubtitleUri) {
            if (currentSubtitleUri.contains("method=get")) {
                int i = currentSubtitleUri.indexOf("subtitle_id=");
                int j = currentSubtitleUri.indexOf("&", i + 1);
                // i > 0 means the parameter was found, while -1 keeps the fallback id; the length
                // check skips a parameter with no value at the very end of the URI.
                if (i > 0) {
                    // skip past "subtitle_id="
                    i += 12;
                    if (i < currentSubtitleUri.length()) {
                        subtitleId = Uri.decode(j > 0 ? currentSubtitleUri.substring(i, j) : currentSubtitleUri.substring(i));
                    }
                }
            } else if (currentSubtitleUri.contains("method=discover")) {
                subtitleId = "discover";
            } else if (currentSubtitleUri.equals("")) {
                subtitleId = "";
            }
        }

        return subtitleId;
    }

    /**
     * Copies the service's ids, URIs, subtitle size and offset into the local holders, then
     * refreshes the subtitle and track names. The subtitle URI is set before getSubtitleIdFromUri
     * runs, because that method parses mStreamingUri.
     */
    public void onDataChange() {
        mStreamingItem.setVideoId(mService.getVideoId());
        mStreamingItem.setFileId(mService.getFileId());
        mStreamingUri.setSubtitleUri(mService.getSubtitleUri());
        mStreamingItem.setSubtitleId(getSubtitleIdFromUri());
        mStreamingItem.setTrackId(mService.getAudioId());
        mStreamingItem.setSubtitleSize(mService.getSubtitleSize());

        mStreamingUri.setVideoUri(mService.getVideoUri());
        mStreamingUri.setSubtitleUri(mService.getSubtitleUri());
        // The service's offset in seconds is turned back into a slider position.
        setSubtitleProgress(mService.getSubtitleOffset());

        getSelectedSubtitle();
        getSelectedTrack();
    }

    /**
     * Shows the poster, the device's friendly name as the action bar title, and the video title.
     */
    public void initUI() {
        downloadPoster();
        if (null != getSupportActionBar() && null != mSelectedDevice) {
            getSupportActionBar().setTitle(mSelectedDevice.getFriendlyName());
        }
        mTitleTextView.setText(mStreamingItem.getVideoTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_player, menu);
        MenuItem item = menu.findItem(R.id.menu_more);
        // The overflow entry reuses the toolbar's own overflow icon.
        item.setIcon(getToolBar().getOverflowIcon());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The profile entry appears only when there is a track or subtitle choice; the
        // invalidateOptionsMenu calls in the lookups below re-run this once their results arrive.
        menu.findItem(R.id.playback_profile).setVisible(canSelectTracks() || canSelectSubtitle());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_more:
                openMenuDialog();
                break;
            case R.id.playback_profile:
                openProfileMenuDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Track choice needs the video to come from the same server (isSameDS) and more than one
     * track.
     */
    private boolean canSelectTracks() {
        return isSameDS() && mTracks != null && mTracks.size() > 1;
    }

    private boolean canSelectSubtitle() {
        // && binds tighter than ||, so this is true when the list has entries or when subtitle
        // search is allowed.
        return mSubtitles != null && mSubtitles.size() > 0 || canSearchSubtitle();
    }

    /**
     * Search needs the can_search_sub preference and a video type of movie, TV episode or TV show,
     * compared ignoring case.
     */
    private boolean canSearchSubtitle() {
        boolean support = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("can_search_sub", false);
        String type = mStreamingItem.getVideoType();
        support &= Common.VideoType.MOVIE.toString().equalsIgnoreCase(type)
                || Common.VideoType.TVSHOW_EPISODE.toString().equalsIgnoreCase(type)
                || Common.VideoType.TVSHOW.toString().equalsIgnoreCase(type);

        return support;
    }

    private boolean canControlVolume() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("remote_play_control_volume", false);
    }

    /**
     * Builds the profile menu: the subtitle picker only for same-server video, sync and size
     * whenever subtitles are possible, and audio track when more than one track can be chosen. The
     * list order sets the row order, because the adapter and the click handler read
     * mProfileMenuItems by position. The dialog is kept in mMenuDialog so the handler can close
     * it, and it is placed at the top, offset by the action bar height.
     */
    private void openProfileMenuDialog() {
        View view = View.inflate(this, R.layout.dialog_player_menu, null);

        mProfileMenuItems = new ArrayList<>();

        if (canSelectSubtitle()) {
            if (isSameDS()) {
                mProfileMenuItems.add(MENU_SUBTITLE);
            }
            mProfileMenuItems.add(MENU_SUBTITLE_SYNC);
            mProfileMenuItems.add(MENU_SUBTITLE_SIZE);
        }
        if (canSelectTracks()) {
            mProfileMenuItems.add(MENU_AUDIO_TRACK);
        }

        ListView listView = (ListView) view.findViewById(R.id.listView);
        mProfileMenuAdapter = new ProfileMenuAdapter(this);
        listView.setAdapter(mProfileMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (mProfileMenuItems.get(position)) {
                    case MENU_SUBTITLE:
                        openPlayerSubtitleFragment();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_SUBTITLE_SYNC:
                        openSubtitleSyncDialog();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_AUDIO_TRACK:
                        openAudioTrackFragment();
                        mMenuDialog.dismiss();
                        break;
                    case MENU_SUBTITLE_SIZE:
                        openSubtitleSizeDialog();
                        mMenuDialog.dismiss();
                        break;
                }
            }
        });

        mMenuDialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = mMenuDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.TOP);
        wl.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        window.setAttributes(wl);

        mMenuDialog.show();
    }

    /**
     * Overflow menu holding only the repeat entry; it uses the same layout and top placement as
     * the profile menu.
     */
    private void openMenuDialog() {
        View view = View.inflate(this, R.layout.dialog_player_menu, null);

        mMenuItems = new ArrayList<>();
        mMenuItems.add(MENU_REPEAT);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (mMenuItems.get(position)) {
                    case MENU_REPEAT:
                        openRepeatModeDialog();
                        mMenuDialog.dismiss();
                        break;
                }
            }
        });

        mMenuDialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = mMenuDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.TOP);
        wl.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        window.setAttributes(wl);

        mMenuDialog.show();
    }

    @Override
    public void onPlayerSubtitleSelected(String subId) {
        setSubtitle(subId);
    }

    /**
     * Applies a subtitle choice: a non-empty id gets a v2 subtitle URL, passed through
     * RelayUtil.getExternalUrl and sent to the service, then the saved offset and the display name
     * are fetched. A null or empty id clears the selection and sends null to the service. In both
     * cases the choice is saved to the server.
     */
    private void setSubtitle(String subId) {
        if (!TextUtils.isEmpty(subId)) {
            mStreamingItem.setSubtitleId(subId);

            final String subtitleUri = RelayUtil.getExternalUrl(ConnectionManager.getSubtitleUrlV2(mStreamingItem.getFileId(), mStreamingItem.getSubtitleId(), false), ConnectionManager.isHttps());
            mService.subtitle_uri(subtitleUri);

            fetchSubtitleOffset();
            getSelectedSubtitle();
        } else {
            mStreamingItem.setSubtitleId(null);
            mSelectedSubtitle = null;
            mService.subtitle_uri(null);

        }
        savePlaybackSetting();
    }

    private void openPlayerSubtitleFragment() {
        // The picker gets the file, current subtitle and video type, and reports its choice
        // through onPlayerSubtitleSelected.
        PlayerSubtitleFragment subtitleFragment = PlayerSubtitleFragment.newInstance(
                mStreamingItem.getFileId(),
                mStreamingItem.getSubtitleId(),
                mStreamingItem.getVideoType(),
                Common.PlayDestination.CHROMECAST);
        subtitleFragment.show(getSupportFragmentManager(), null);
    }

    private void openAudioTrackFragment() {
        // Shown only with two or more tracks; the list is copied to an array for the fragment.
        if (null != mTracks && mTracks.size() > 1) {
            AudioTrackVo.TrackInfo[] arr = new AudioTrackVo.TrackInfo[mTracks.size()];
            mTracks.toArray(arr);

            PlayerAudioTracksFragment tracksFragment = PlayerAudioTracksFragment.newInstance(arr);
            tracksFragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onAudioTrackSelected(AudioTrackVo.TrackInfo trackInfo) {
        mSelectedTrack = trackInfo;
        mStreamingItem.setTrackId(trackInfo.getId());

        openNewCastStreaming();
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        dismissProgressDialogIfNeed();
    }

    @Override
    public void onPermissionDenied() {
        Utils.showLoginPage(this);
    }

    /**
     * Raw, remux and HLS successes all build the stream URL from the returned stream id and format
     * and then continue the same way; only the callback differs.
     */
    @Override
    public void onOpenCastRawSuccess(StreamInfo streamInfo, String format) {
        String url = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(url, streamInfo, format);
    }

    @Override
    public void onOpenCastRemuxSuccess(StreamInfo streamInfo, String format) {
        String url = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(url, streamInfo, format);
    }

    @Override
    public void onOpenCastHLSSuccess(StreamInfo streamInfo, String format) {
        String url = ConnectionManager.getStreamUrl(streamInfo.getStreamId(), streamInfo.getFormat());
        updateLocalDataAndPlay(url, streamInfo, format);
    }

    @Override
    public void onOpenCastStreamError(int errorCode) {
        // These codes use VSErrorCode's text as it is; 439 adds the file's audio codec and 421
        // adds the cast device label, while every other code falls back to the generic ErrorCode
        // text.
        if (errorCode == 444
                || errorCode == 445
                || errorCode == 446
                || errorCode == 447
                || errorCode == 448
                || errorCode == 420) {
            showError(VSErrorCode.getErrStr(errorCode));
        } else if (errorCode == 439) {
            showError(VSErrorCode.getErrStr(errorCode, mFile.getAudioCodec()));
        } else if (errorCode == 421) {
            showError(VSErrorCode.getErrStr(errorCode, getString(R.string.chromecast)));
        } else {
            showError(errorCode);
        }
    }

    @Override
    public void onOpenCastStreamAmeError(int errorCode, List<String> displayLevel) {
        // Only the first display level is passed to the message builder; an empty list passes an
        // empty string.
        String level = displayLevel.isEmpty() ? "" : displayLevel.get(0);
        showError(AmeManager.getOpenStreamAmeFailMsg(this, level));
    }

    @Override
    public void onCertFingerprintError(CertificateFingerprintException e) {
        // A certificate mismatch while opening the stream closes the screen.
        finish();
    }

    /**
     * Records the stream format, restarts playback with the external URIs and the current repeat
     * mode, and saves the track and subtitle ids.
     */
    private void updateLocalDataAndPlay(String url, StreamInfo streamInfo, String format){
        mStreamingItem.setVideoFormat(format);
        mService.play(getExternalStreamingUri(url, streamInfo), mStreamingItem, mRepeatMode);
        savePlaybackSetting();
    }

    /**
     * Builds the URIs handed to the device: stream, close, poster and watch status always, and
     * subtitle only when a subtitle id is set. Each one is passed through RelayUtil.getExternalUrl
     * with the current https flag. It reads mFile, which openNewCastStreaming fills before the
     * stream helper runs.
     */
    private ChromeCastStreamingUri getExternalStreamingUri(String url, StreamInfo streamInfo){
        String finalStreamUrl;
        String finalCloseUrl;
        String finalPosterUrl;
        String finalSubtitleUrl = null;
        String finalWatchStatusUrl;

        String close = ConnectionManager.getCloseUri(streamInfo.getStreamId(), streamInfo.getFormat(), true);
        String poster = ConnectionManager.getPosterUri(mStreamingItem.getVideoId(), mStreamingItem.getVideoType(), "", true);
        String watchStatus = ConnectionManager.getWatchStatusUri(mFile.getId(), true);
        String subtitle = null;
        if (mStreamingItem.getSubtitleId() != null){
            subtitle = ConnectionManager.getSubtitleUrlV2(mFile.getId(), mStreamingItem.getSubtitleId(), false);
        }

        boolean isHttps = ConnectionManager.isHttps();
        finalStreamUrl = RelayUtil.getExternalUrl(url, isHttps);
        finalCloseUrl = RelayUtil.getExternalUrl(close, isHttps);
        finalPosterUrl = RelayUtil.getExternalUrl(poster, isHttps);
        if (subtitle != null) {
            finalSubtitleUrl = RelayUtil.getExternalUrl(subtitle, isHttps);
        }
        finalWatchStatusUrl = RelayUtil.getExternalUrl(watchStatus, isHttps);

        return new ChromeCastStreamingUri(finalStreamUrl, finalCloseUrl, finalPosterUrl, finalSubtitleUrl, finalWatchStatusUrl);
    }

    /**
     * Reads the saved offset for the file and subtitle. On success the offset becomes the slider
     * position and is sent to the device without saving it back; on error setSubtitleProgress(0)
     * puts the slider at 50, meaning no shift.
     */
    private void fetchSubtitleOffset() {
        mOpenStreamTask = ConnectionManager.getSubtitleOffset(mStreamingItem.getFileId(), mStreamingItem.getSubtitleId(), new ConnectionManager.OnGetSubtitleOffsetListener() {
            @Override
            public void onGetSubtitleOffset(SubtitleOffsetVo subtitleOffsetVo) {
                setSubtitleProgress(subtitleOffsetVo.getOffset());
                setSubtitleSync(false);
            }

            @Override
            public void onGetError(int errorCode) {
                setSubtitleProgress(0);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                setSubtitleProgress(0);
            }
        });
        mPendingTasks.add(mOpenStreamTask);
    }

    /**
     * Worked example: progress 54 gives getSyncTime 1.0, so -1.0 is stored; fetchSubtitleOffset
     * later turns -1.0 back into (int)(1.0*4)+50 = 54.
     */
    private void saveSubtitleOffset() {
        // Stores the seconds value the device was sent, which is the negated getSyncTime of the
        // current progress.
        mOpenStreamTask = ConnectionManager.setSubtitleOffset(mStreamingItem.getFileId(), mStreamingItem.getSubtitleId(), -getSyncTime(mSubtitleProgress), null);
    }

    /**
     * Decides whether the playing URL points at the server this app is connected to. It is true
     * when the URL's host equals ConnectionManager's real IP, or when the host is under one of the
     * two relay domains, the WebAPI host is a relay id and the video host starts with it. A URL
     * that cannot be parsed also counts as the same server.
     */
    private boolean isSameDS() {
        boolean downloadable;
        try {
            URL url = new URL(mStreamingUri.getVideoUri());
            String host = url.getHost();

            //internal url or relay url
            if (host.equals(ConnectionManager.getRealIp())) {
                downloadable = true;

                //QuickConnect relay url
            } else {
                String webApiHost = WebAPI.getInstance().getURL().getHost();
                if ((host.toLowerCase(Locale.US).endsWith("quickconnect.to") ||
                        host.toLowerCase(Locale.US).endsWith("quickconnect.cn")) &&
                        RelayUtil.isQuickConnectId(webApiHost) && url.getHost().startsWith(webApiHost)) {
                    downloadable = true;
                } else {
                    downloadable = false;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadable = true;
        }
        return downloadable;
    }

    /**
     * Repeat dialog: the current mode pre-checks its radio button (any mode other than REPEAT_ONE
     * checks None), OK applies the checked mode through onClickRepeat, and Cancel only closes.
     * Views are looked up on the dialog after show(), when its content view exists.
     */
    private void openRepeatModeDialog() {
        View view = View.inflate(this, R.layout.dialog_chromecast_player_repeat, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).show();

        mRepeatNoneButton = (RadioButton) alertDialog.findViewById(R.id.repeat_none);
        mRepeatOneButton = (RadioButton) alertDialog.findViewById(R.id.repeat_one);

        Toolbar toolbar = (Toolbar) alertDialog.findViewById(R.id.toolbar);
        Button ok = (Button) alertDialog.findViewById(R.id.ok);
        Button cancel = (Button) alertDialog.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.menu_repeat);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRepeatNoneButton.isChecked()) {
                    ChromeCastControlActivity.this.onClickRepeat(VideoMessageChannel.RepeatMode.NONE);
                } else if (mRepeatOneButton.isChecked()) {
                    ChromeCastControlActivity.this.onClickRepeat(VideoMessageChannel.RepeatMode.REPEAT_ONE);
                }
                alertDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)) {
            mRepeatOneButton.setChecked(true);
        } else {
            mRepeatNoneButton.setChecked(true);
        }
    }

    /**
     * Sync dialog: the slider updates mSubtitleTmpProgress and shows its seconds live; OK commits
     * the value to mSubtitleProgress and sends and saves it through setSubtitleSync(true), while
     * Cancel discards it.
     */
    private void openSubtitleSyncDialog() {
        View view = View.inflate(this, R.layout.subtitle_sync_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).show();

        mSubtitleTimeValue = (TextView) alertDialog.findViewById(R.id.subtitle_sync_textview);
        mSubtitleTimeValue.setText(getSyncTimeText(mSubtitleProgress));
        Toolbar toolbar = (Toolbar) alertDialog.findViewById(R.id.toolbar);
        Button ok = (Button) alertDialog.findViewById(R.id.ok);
        Button cancel = (Button) alertDialog.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.subtitle_sync_title);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubtitleProgress = mSubtitleTmpProgress;
                setSubtitleSync(true);
                alertDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        SeekBar syncBar = (SeekBar) alertDialog.findViewById(R.id.subtitle_sync_seekbar);
        syncBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSubtitleTmpProgress = progress;
                mSubtitleTimeValue.setText(getSyncTimeText(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setProgress fires onProgressChanged only when the value changes, so the temp value is
        // also copied directly.
        syncBar.setProgress(mSubtitleProgress);
        mSubtitleTmpProgress = mSubtitleProgress;
    }

    /**
     * Size dialog: checks the radio button whose tag equals the current size class, or medium when
     * none matches.
     */
    private void openSubtitleSizeDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(R.layout.subtitle_size_dialog)
                .show();

        RadioGroup group = (RadioGroup) alertDialog.findViewById(R.id.size_group);

        boolean hasCheck = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (TextUtils.equals(button.getTag().toString(), mStreamingItem.getSubtitleSize())) {
                    hasCheck = true;
                    group.check(button.getId());
                    break;
                }
            }
        }
        if (!hasCheck){
            group.check(R.id.medium);
        }

        // The listener is attached after the initial check, so pre-selecting a button does not
        // send or save a size. Each button maps to a fixed index of subtitle_size_cls; the value
        // goes to the device, is stored locally for the next session (onCreate reads it), and the
        // dialog closes.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            final String[] sizeClsArray = getResources().getStringArray(R.array.subtitle_size_cls);

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.extra_large:
                        mStreamingItem.setSubtitleSize(sizeClsArray[0]);
                        break;
                    case R.id.large:
                        mStreamingItem.setSubtitleSize(sizeClsArray[1]);
                        break;
                    case R.id.medium:
                        mStreamingItem.setSubtitleSize(sizeClsArray[2]);
                        break;
                    case R.id.small:
                        mStreamingItem.setSubtitleSize(sizeClsArray[3]);
                        break;
                    case R.id.extra_small:
                        mStreamingItem.setSubtitleSize(sizeClsArray[4]);
                        break;
                }

                mService.subtitle_size(mStreamingItem.getSubtitleSize());
                Utils.setChromecastSubtitleSize(mStreamingItem.getSubtitleSize());
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Sends the negated sync time to the device: progress 54 gives 1.0 s, so the device receives
     * -1.0. Only the dialog's OK passes save=true; a value read from the server is sent without
     * saving it again.
     */
    private void setSubtitleSync(boolean save) {
        double primitiveSubtiteSyncTime = getSyncTime(mSubtitleProgress);
        mService.subtitle_sync(-primitiveSubtiteSyncTime);
        if (save) {
            saveSubtitleOffset();
        }
    }

    /**
     * Inverse of getSyncTime with the sign flipped: an offset of -1.0 s gives (int)4.0 + 50 = 54,
     * and 0 gives 50. The cast truncates toward zero, so -0.3 s gives (int)1.2 + 50 = 51.
     */
    private void setSubtitleProgress(double primitiveSubtiteSyncTime) {
        mSubtitleProgress = (int) (-primitiveSubtiteSyncTime * 4) + 50;
    }

    /**
     * Label such as "1.0s" for progress 54, or "-2.5s" for progress 40.
     */
    private String getSyncTimeText(int progress) {
        return getSyncTime(progress) + "s";
    }

    /**
     * Each slider step is 0.25 s around the centre value 50; for example, progress 46 gives -1.0.
     */
    private double getSyncTime(int progress) {
        return (progress - 50) * 0.25;
    }

    @Override
    public void onVideoSkipped() {
        // do nothing
    }

    /**
     * Rows of the profile menu, built from mProfileMenuItems; each row's second line shows the
     * current subtitle name, sync time, audio track or size label. The list and selections are
     * read when each row is drawn, so notifyDataSetChanged after a lookup updates an open dialog.
     */
    private class ProfileMenuAdapter extends BaseAdapter {
        private final Context mContext;

        ProfileMenuAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mProfileMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mProfileMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            // Recycled rows are reused; every row kind uses the same two-line layout.
            if (convertView != null) {
                itemView = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.menu_two_line_text, parent, false);
            }

            TextView title = (TextView)itemView.findViewById(androidx.media.R.id.title);
            TextView subtitle = (TextView)itemView.findViewById(R.id.subtitle);
            switch (mProfileMenuItems.get(position)) {

                case MENU_SUBTITLE:
                    title.setText(R.string.subtitle_title);
                    // With no selection, the row shows the no-subtitle label.
                    String subName = mSelectedSubtitle != null ? mSelectedSubtitle.subName : getString(R.string.no_subtitle);
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(subName);
                    break;

                case MENU_SUBTITLE_SYNC:
                    title.setText(R.string.subtitle_sync_title);
                    subtitle.setText(getSyncTimeText(mSubtitleProgress));
                    break;

                case MENU_AUDIO_TRACK:
                    title.setText(R.string.audio_track_title);
                    if (mSelectedTrack != null) {
                        subtitle.setVisibility(View.VISIBLE);
                        subtitle.setText(Utils.getAudioTrackName(ChromeCastControlActivity.this, mSelectedTrack));
                    } else {
                        // Without a resolved track, the second line is hidden.
                        subtitle.setVisibility(View.GONE);
                    }
                    break;

                case MENU_SUBTITLE_SIZE:
                    title.setText(R.string.subtitle_font_size);
                    String size = mStreamingItem.getSubtitleSize();
                    // Maps the stored size class to its label; "medium" and any unknown value show
                    // the medium label.
                    switch (size){
                        case "extra-large":
                            size = getString(R.string.subtitle_extra_large);
                            break;
                        case "large":
                            size = getString(R.string.subtitle_large);
                            break;
                        case "small":
                            size = getString(R.string.subtitle_small);
                            break;
                        case "extra-small":
                            size = getString(R.string.subtitle_extra_small);
                            break;
                        case "medium":
                        default:
                            size = getString(R.string.subtitle_medium);
                            break;
                    }
                    subtitle.setText(size);
                    break;
            }
            return itemView;
        }
    }

    /**
     * Rows of the overflow menu; its only entry, repeat, shows the label of the current mode.
     */
    private class MenuAdapter extends BaseAdapter {
        private final Context mContext;

        MenuAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView != null) {
                itemView = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.menu_two_line_text, parent, false);
            }

            TextView title = (TextView)itemView.findViewById(androidx.media.R.id.title);
            TextView subtitle = (TextView)itemView.findViewById(R.id.subtitle);

            switch (mMenuItems.get(position)) {
                case MENU_REPEAT:
                    title.setText(R.string.menu_repeat);
                    subtitle.setText(getRepeatModeStringId());
                    break;
            }
            return itemView;
        }
    }

    /**
     * REPEAT_ALL is never set on this screen but can arrive from the service through updateRepeat;
     * any mode other than REPEAT_ALL or REPEAT_ONE shows None.
     */
    private int getRepeatModeStringId(){
        int strId;
        if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ALL)) {
            strId = R.string.menu_repeat_all;
        } else if (mRepeatMode.equals(VideoMessageChannel.RepeatMode.REPEAT_ONE)){
            strId = R.string.menu_repeat_one;
        } else {
            strId = R.string.menu_repeat_none;
        }
        return strId;
    }

    /**
     * With no video URI, it asks the service to play what it already has; with one, it shows the
     * loading dialog and sends the URIs, item and repeat mode, and the dialog stays until the
     * service reports play start or stop.
     */
    private void play() {
        if (null == mStreamingUri.getVideoUri()) {
            mService.play();
        } else {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
            mService.play(mStreamingUri, mStreamingItem, mRepeatMode);
        }
    }

    private void replay() {
        // A stopped session cannot simply resume, so play after a stop opens a new stream.
        openNewCastStreaming();
    }

    /**
     * Opens a fresh stream in up to three passes, each later pass posted back to this method:
     * fetch the video's file record if mFile is missing, fetch the track list if it is empty, then
     * open the stream. A fetch error or a certificate problem in any pass closes the screen.
     */
    private void openNewCastStreaming() {
        if (null == mFile) {
            mOpenStreamTask = ConnectionManager.getVideoInfo(
                    Common.VideoType.valueOf(mStreamingItem.getVideoType().toUpperCase(Locale.US)),
                    mStreamingItem.getVideoId(), new ConnectionManager.VideoListListener() {
                @Override
                public void onGetVideoList(VideoItems items) {
                    // An empty result clears the cache and leaves the screen.
                    if (0 == items.getVideos().size()) {
                        CacheManager.getInstance().clear();
                        onBackPressed();
                        return;
                    }

                    List<VideoItem> info = items.getVideos();
                    // Only the first video's files are searched for the item's file id; with no
                    // match the screen finishes.
                    List<VideoItem.File> fileList = Arrays.asList(info.get(0).getAdditional().getFiles());
                    for (VideoItem.File f : fileList) {
                        if (f.getId().equals(mStreamingItem.getFileId())) {
                            mFile = f;
                            break;
                        }
                    }
                    if (null == mFile) {
                        finish();
                    } else {
                        // Replay video again once the file is got.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                openNewCastStreaming();
                            }
                        });
                    }
                }

                @Override
                public void onGetError(int errorCode) {
                    finish();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    finish();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else if (0 == mTracks.size()) {
            mOpenStreamTask = ConnectionManager.getAudioTrackList(mStreamingItem.getFileId(), new ConnectionManager.OnGetAudioTrackListener() {
                @Override
                public void onGetAudioTrackList(AudioTrackVo audioTrackVo) {
                    AudioTrackVo.TrackInfo[] trackInfo = audioTrackVo.getData().getTracks();
                    // The fetched tracks fill mTracks, so the reposted pass moves on to opening
                    // the stream.
                    Collections.addAll(mTracks, trackInfo);
                    // Replay video again once AudioId is got.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            openNewCastStreaming();
                        }
                    });
                }

                @Override
                public void onGetError(int errorCode) {
                    finish();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    finish();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else {
            // Resolves the track from the item's track id when no track has been picked yet; it
            // stays null if no id matches.
            if (null == mSelectedTrack) {
                for (AudioTrackVo.TrackInfo track : mTracks) {
                    if (track.getId().equals(mStreamingItem.getTrackId())) {
                        mSelectedTrack = track;
                        break;
                    }
                }
            }

            // The position is read before stop() so the new stream resumes where the old one was.
            int playPosition = mService.getPlayPosition();
            mStreamingItem.setResumePosition(playPosition);
            mService.stop();

            AudioTrackVo.TrackInfo[] trackInfo = new AudioTrackVo.TrackInfo[mTracks.size()];
            // The helper reports back through the OpenCastStreamListener methods above, and it is
            // kept in a field so onDestroy can abort it.
            mOpenStreamHelper = new OpenCastStreamHelper(this, mFile, mSelectedTrack, mTracks.toArray(trackInfo), false, this);
            mOpenStreamHelper.openCastStream();
        }
    }

    private void pause() {
        mService.pause();
    }

    private void resume() {
        mService.resume();
    }

    /**
     * Stops playback, resets the resume position to 0 and closes the screen.
     */
    private void stop() {
        mService.stop();
        mStreamingItem.setResumePosition(0);
        finish();
    }

    /**
     * Mirrors the service's state into the controls; it runs on connect, on each service UI update
     * and after a seek.
     */
    private void updateUI () {
        if (needRefreshRepeat()) {
            updateRepeat();
        }
        VideoMessageChannel.PlayStatus status = mService.getPlayStatus();
        int pos = mService.getPlayPosition();
        int dur = mService.getDuration();
        String durTime = Common.getHMSFormatTime(dur);
        mSeekable = mService.getSeekable();

        // Playing and paused both enable the stop button and the seek bar, but during a drag the
        // bar's max, progress and duration are left to the user. Stop disables both and always
        // sets the progress, touched or not.
        switch (status) {
            case PLAYING:
                mPlay.setImageResource(R.drawable.player_btn_pause);
                mStop.setEnabled(true);
                if (!mIsSeekBarTouched) {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setMax(dur);
                    mSeekBar.setProgress(pos);
                    mDuration.setText(durTime);
                }
                break;
            case PAUSE:
                mPlay.setImageResource(R.drawable.player_btn_play);
                mStop.setEnabled(true);
                if (!mIsSeekBarTouched) {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setMax(dur);
                    mSeekBar.setProgress(pos);
                    mDuration.setText(durTime);
                }
                break;
            case STOP:
                mPlay.setImageResource(R.drawable.player_btn_play);
                mStop.setEnabled(false);
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(pos);
                break;
        }
    }

    private void updateRepeat() {
        // Takes the service's repeat mode and restarts the one-second window.
        mRepeatLastUpdate = System.currentTimeMillis();
        mRepeatMode = mService.getRepeatMode();
    }

    private boolean needRefreshRepeat() {
        // True when more than 1000 ms have passed since the last repeat change or refresh.
        return System.currentTimeMillis() - mRepeatLastUpdate > mRepeatUpdateInterval;
    }

    /**
     * Saves the current track and subtitle ids for the file on the server; skipped when there is
     * no file id.
     */
    private void savePlaybackSetting() {
        if (!TextUtils.isEmpty(mStreamingItem.getFileId())) {
            mOpenStreamTask = ConnectionManager.setPlaybackSetting(mStreamingItem.getFileId(), mStreamingItem.getTrackId(), mStreamingItem.getSubtitleId(), null);
        }
    }

    /**
     * Refetches the file's tracks, rebuilds mTracks and selects the one whose id matches the
     * item's track id; with no match, the previous selection stays. Errors clear the selection.
     * invalidateOptionsMenu re-runs onPrepareOptionsMenu so the profile entry matches the new
     * list.
     */
    private void getSelectedTrack() {
        if (!TextUtils.isEmpty(mStreamingItem.getFileId())) {
            mOpenStreamTask = ConnectionManager.getAudioTrackList(mStreamingItem.getFileId(), new ConnectionManager.OnGetAudioTrackListener() {
                @Override
                public void onGetAudioTrackList(AudioTrackVo audioTrackVo) {
                    mTracks.clear();
                    AudioTrackVo.TrackInfo[] trackInfo = audioTrackVo.getData().getTracks();
                    for (AudioTrackVo.TrackInfo info : trackInfo) {
                        mTracks.add(info);
                        if (info.getId().equals(mStreamingItem.getTrackId())) {
                            mSelectedTrack = info;
                        }
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onGetError(int errorCode) {
                    mSelectedTrack = null;
                    invalidateOptionsMenu();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    mSelectedTrack = null;
                    invalidateOptionsMenu();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        }
    }

    /**
     * Resolves the display name of the item's subtitle id. Auto-download ids get a local discover
     * entry without a server call; other ids fetch the subtitle list, rebuild mSubtitles and
     * select the matching entry; an empty id clears the selection. The adapter is notified so an
     * open profile dialog shows the new name.
     */
    private void getSelectedSubtitle() {
        final String subId = mStreamingItem.getSubtitleId();
        final String fileId = mStreamingItem.getFileId();
        if (!TextUtils.isEmpty(subId)) {
            if (Utils.isAutoDownloadSubId(subId)) {
                final String subName = getString(R.string.discover_subtitle);
                mSelectedSubtitle = new PlayerSubtitleFragment.SubItem(subId, subName);
                if (null != mProfileMenuAdapter) {
                    mProfileMenuAdapter.notifyDataSetChanged();
                }
                return;
            }
            mOpenStreamTask = ConnectionManager.getSubtitleListV2(fileId, new ConnectionManager.SubtitleV2Listener() {
                @Override
                public void onGetSubtitle(SubtitleV2Vo subtitleV2Vos) {
                    mSubtitles.clear();
                    SubtitleV2Vo.SubtitleV2[] datas = subtitleV2Vos.getData();
                    for (SubtitleV2Vo.SubtitleV2 data : datas) {
                        PlayerSubtitleFragment.SubItem item = new PlayerSubtitleFragment.SubItem(data.getId(), data.getDisplayTitle());
                        mSubtitles.add(item);

                        if (item.subId.equals(mStreamingItem.getSubtitleId())) {
                            mSelectedSubtitle = item;
                            if (null != mProfileMenuAdapter) {
                                mProfileMenuAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onGetError(int errorCode) {
                    mSelectedSubtitle = null;
                    invalidateOptionsMenu();
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    mSelectedSubtitle = null;
                    invalidateOptionsMenu();
                }
            });
            mPendingTasks.add(mOpenStreamTask);
        } else {
            mSelectedSubtitle = null;
            if (null != mProfileMenuAdapter) {
                mProfileMenuAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showError(int errorCode) {
        showError(ErrorCode.getErrStrWithCode(errorCode));
    }

    @Override
    public void showError(String error) {
        showError(error, null);
    }

    @Override
    public void showError(String error, DialogInterface.OnClickListener listener) {
        // Nothing is shown once the activity is finishing; the dialog cannot be cancelled, so only
        // its OK button closes it and runs the listener.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    private class SeekBarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the bar cannot be dragged while the stream is
            // not seekable.
            return !mSeekable;
        }
    }

    private class SeekBarSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks on release and refreshes the controls. It then restarts the one-second timer
            // that clears the touch flag, so after repeated drags only the latest timer runs.
            int pos = seekBar.getProgress();
            mService.seek(pos);
            updateUI();
            mUIHandler.removeCallbacks(mStopSeekRunnable);
            mUIHandler.postDelayed(mStopSeekRunnable, 1000);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeekBarTouched = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time label follows the bar both for drags and for progress set by updateUI.
            mPlayingTime.setText(Common.getHMSFormatTime(progress));
        }
    }

    /**
     * Clears the touch flag one second after a seek, so updateUI resumes moving the bar.
     */
    private final Runnable mStopSeekRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSeekBarTouched = false;
        }
    };

    private class VolumeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showVolumeDialog();
        }
    }

    private class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View viewItem) {
            // Stop acts only while playing or paused.
            switch (mService.getPlayStatus()) {
                case PLAYING:
                case PAUSE:
                    stop();
                    break;
                case STOP:
                default:
                    break;
            }
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View viewItem) {
            // Play pauses while playing and resumes while paused; after a stop it opens a new
            // stream instead of resuming.
            switch (mService.getPlayStatus()) {
                case PLAYING:
                    pause();
                    break;
                case PAUSE:
                    resume();
                    break;
                case STOP:
                    replay();
                    break;
            }
        }
    }
}
