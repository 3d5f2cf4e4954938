/*
 * Drives playback of one video on a remote renderer through a bound RemotePlayService, showing
 * title, poster, a seek bar, play/stop and volume controls. onCreate reads the video's
 * identifiers, start offset and options from the launching Intent, wires the controls and binds
 * the service. Once connected, the service gets mCallBacks, may start playback, and fetches audio
 * tracks and subtitles, whose arrival refreshes the options menu. Later service updates flow
 * through onUIUpdate into updateUI, which sets button icons, seek bar progress and the cached
 * repeat mode. Changing track, subtitle or transcode quality stops playback without closing the
 * screen and calls startPlay again with the updated fields. Parental-control errors are answered
 * by retryPlay with the original Intent values.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.video.VSErrorCode;
import com.zalvono.dsvideo.setting.AmeManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.controller.ControllerPlaybackErrVo;
import com.zalvono.dsvideo.vos.controller.DeviceListVo;
import com.zalvono.dsvideo.vos.controller.DeviceVolumeVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;

import java.util.ArrayList;

public class RemotePlayControlActivity extends ToolbarActivity implements PlayerAudioTracksFragment.Callbacks, PlayerSubtitleFragment.Callback {
    /**
     * Name of the private preferences file that keeps the chosen transcode quality across
     * launches, stored under KEY_QUALITY as the enum ordinal.
     */
    private static final String PREF_NAME = "RemotePlayControl.pref";
    private static final String KEY_QUALITY = "quality";

    /**
     * Entry identifiers for the profile menu (audio track, subtitle) and the overflow menu
     * (repeat, quality). The values overlap between the two pairs, which works because each pair
     * is only stored in its own list and read by its own adapter and click handler.
     */
    public static final int MENU_AUDIO_TRACK = 0;
    public static final int MENU_QUALITY = 1;
    public static final int MENU_REPEAT = 0;
    public static final int MENU_SUBTITLE = 1;
    /**
     * Minimum age in milliseconds of the cached repeat mode before it is read again from the
     * service. It also stops a mode the user just picked from being replaced by the service's
     * value for 5 seconds.
     */
    private static final int REPEAT_UPDATE_INTERVAL = 5000;

    /**
     * Set once the binder arrives in onServiceConnected and null until then. Click handlers and
     * callbacks dereference it directly, so they rely on the binding having completed.
     */
    private RemotePlayService mService;
    private SeekBar mSeekBar;
    private ImageButton mPlay;
    private ImageButton mStop;
    private ImageButton mVolumeButton;
    private View mVolumeButtonGape;
    private TextView mTitleTextView;
    private TextView mDurationTextView;
    private TextView mPlayingTime;
    private SimpleDraweeView mPoster;
    private String mVideoTitle;
    /**
     * Duration and mPosition start from Intent extras and then follow the service's play status
     * while playing. mPosition is the offset handed to play(), so it decides where a restart
     * resumes.
     */
    private int mDuration;
    private int mPosition;
    private String mVideoId;
    private String mVideoType;
    private String mFileId;
    private String mSubtitleId;
    private String mTrackId;
    private int mSeason;
    private int mEpisode;
    private String mTVShowId;
    private String mCollectionId;
    /**
     * Renderer selected in DeviceManager. Its type, seekability and volume support decide which
     * menus and controls are offered.
     */
    private DeviceListVo.Device mDevice;
    private boolean mIsBound;
    /**
     * Comes from the auto_play extra. When true, playback starts as soon as the service connects.
     */
    private boolean mIsAutoPlay;
    private Handler mHandler;
    /**
     * Lets only one error dialog appear per play attempt. showError sets it under the activity
     * lock, and startPlay clears it.
     */
    private boolean mIsErrorHandled;
    /**
     * True while the user drags the seek bar and for 2 seconds after release. During that time
     * service updates neither move the thumb under the finger nor snap it back before the seek
     * lands.
     */
    private boolean mIsSeekbarTouched = false;
    private ProgressDialog mDialog;
    private boolean mVolumeAdjustable;
    private boolean mSeekable;
    /**
     * Server capabilities read once in onCreate. Remux and transcode gate track and subtitle
     * selection, and quality changes additionally need vs_version 501 or later.
     */
    private boolean mCanRemux;
    private boolean mCanTranscode;
    private boolean mCanChangeQuality;
    /**
     * mTranscodeQuality is the confirmed level sent to play(). mTempQuality holds the radio choice
     * inside the quality dialog until OK is pressed.
     */
    private TranscodeQuality mTranscodeQuality = TranscodeQuality.AUTO;
    private TranscodeQuality mTempQuality = TranscodeQuality.AUTO;
    /**
     * Entries shown in the overflow and profile menu dialogs. Each list is rebuilt whenever its
     * dialog opens and is read by MenuAdapter and ProfileMenuAdapter.
     */
    private ArrayList<Integer> mMenuItems;
    private ArrayList<Integer> mProfileMenuItems;
    private AlertDialog mMenuDialog;
    /**
     * Screen-dim wake lock held from onResume to onPause, so the screen stays on while the remote
     * controls are visible.
     */
    private PowerManager.WakeLock mWakeLock;
    private final RemotePlayServiceConnection mConnection = new RemotePlayServiceConnection();
    /**
     * Request that saves the chosen track and subtitle after a successful play. It is aborted in
     * onDestroy.
     */
    private NetworkTask mPlaybackSettingTask;
    /**
     * Time of the last service read or user change of mRepeatMode. The initial 0 makes the first
     * needRefreshRepeat check true.
     */
    private long mRepeatLastUpdate = 0;
    private RemotePlayService.RepeatMode mRepeatMode = RemotePlayService.RepeatMode.NONE;
    /**
     * Mirrors the service's repeat support, so the options menu is invalidated only when that
     * support changes.
     */
    private boolean mHasRepeat = false;
    /**
     * Set when the user chooses to skip restricted videos in the parental dialog, and passed to
     * every later play() call.
     */
    private boolean mSkipResrtictedVideos = false;
    /**
     * Watches the service's play status string. It is created in onCreate and attached once the
     * service connects.
     */
    private Observer<String> playStatusStrObserver;

    /**
     * Tests and sets mIsErrorHandled in one synchronized block, so two failing callbacks can't
     * both pass the check. When the activity is finishing the flag is still consumed, but no
     * dialog is shown.
     */
    private void showError(int errCode) {
        synchronized (this) {
            if (mIsErrorHandled)
                return;
            mIsErrorHandled = true;
        }
        if (this.isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(Error.getErrorString(this, errCode))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Transcode levels whose ordinal doubles as the stored preference value and as the index into
     * the airplay_transcode_quality_entries dialog list.
     */
    public enum TranscodeQuality {
        AUTO, HIGH, MEDIUM, LOW;

        /**
         * Maps a level to the quality string sent with play(). AUTO yields null, the same value
         * startPlay sends when quality changes are unsupported.
         */
        public String getQualityString() {
            switch (this) {
                case HIGH:
                    return "hd_high";
                case MEDIUM:
                    return "hd_medium";
                case LOW:
                    return "hd_low";
                case AUTO:
                default:
                    return null;
            }
        }
    }

    /**
     * State reported by the service's getPlayState. It selects the play button icon and whether
     * the seek bar is enabled.
     */
    public enum PlayState {
        STOP, PLAYING, PAUSE
    }

    /**
     * Error codes from playback actions that have their own localized messages. Every other code
     * falls back to VSErrorCode's text.
     */
    public static class Error {
        public static final int NO_PERMISSION = 105;
        public static final int NEED_CHANGE_MEM_LAYOUT = 454;
        public static final int IN_TRANSCODING = 451;
        public final static int UNSUPPORT_AUDIO = 452;
        public final static int UNSUPPORT_VIDEO = 453;
        public final static int UNABLE_PLAY_VIDEO = 450;
        public final static int VIDEO_NOT_HARDWARE_SUPPORT = 455;
        public final static int TRANS_AUDIO_NOT_SUPPORTED = 439;
        public final static int TRANS_VIDEO_NOT_SUPPORTED = 440;
        public final static int OUT_OF_RESOLUTION_CAPABILITY = 456;
        public final static int OUT_OF_FRAMERATE_CAPABILITY = 457;
        public final static int OUT_OF_PROFILE_CAPABILITY = 458;


        /**
         * The unsupported-format codes substitute the selected device's title for {0}, so they
         * need DeviceManager to have a selected device. For example, 453 with a device titled
         * Living Room yields the unsupported_format text naming Living Room.
         */
        public static String getErrorString(Context context, int errCode) {
            context.getString(R.string.error_unknow);
            switch (errCode) {
                case NO_PERMISSION:
                    return context.getString(R.string.error_noprivilege);
                case NEED_CHANGE_MEM_LAYOUT:
                    return context.getString(R.string.error_need_change_mem_layout);
                case IN_TRANSCODING:
                    return context.getString(R.string.in_transcoding);
                case UNSUPPORT_AUDIO:
                    return context.getString(R.string.unsupported_audio_codec);
                case UNABLE_PLAY_VIDEO:
                case UNSUPPORT_VIDEO:
                    String deviceName = DeviceManager.getInstance(context).getSelectedDevice().getTitle();
                    return context.getString(R.string.unsupported_format).replace("{0}", deviceName);
                case VIDEO_NOT_HARDWARE_SUPPORT:
                    return context.getString(R.string.unsupported_hardware_transcode_format);
                case TRANS_AUDIO_NOT_SUPPORTED:
                    return context.getString(R.string.unsupported_audio_codec);
                case TRANS_VIDEO_NOT_SUPPORTED:
                    String clientName = DeviceManager.getInstance(context).getSelectedDevice().getTitle();
                    return context.getString(R.string.unsupported_format).replace("{0}", clientName);
                case OUT_OF_RESOLUTION_CAPABILITY:
                    return context.getString(R.string.out_of_transcoding_resolution_capability);
                case OUT_OF_FRAMERATE_CAPABILITY:
                    return context.getString(R.string.out_of_transcoding_framerate_capability);
                case OUT_OF_PROFILE_CAPABILITY:
                    return context.getString(R.string.out_of_transcoding_profile_capability);
                default:
                    return VSErrorCode.getErrStr(errCode);
            }
        }
    }

    /**
     * Connects the activity to RemotePlayService and runs the startup sequence once the binder is
     * available.
     */
    private class RemotePlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the service's local RemotePlayBinder; any other binder would fail
            // this cast.
            RemotePlayService.RemotePlayBinder binder = (RemotePlayService.RemotePlayBinder) service;
            mService = binder.getPlayService();
            // Installed before any play request, so the service already has a target for its UI
            // and file-change callbacks.
            mService.setCallBack(mCallBacks);

            // Marks the binding live. onDestroy checks it, together with mService, to decide
            // whether to unbind.
            mIsBound = true;
            if (mIsAutoPlay) {
                startPlay();
            }
            // Tracks and subtitles load asynchronously. onFetchFinished then invalidates the
            // options menu, so the profile entry can appear once the lists exist.
            mService.FetchAudioTracks(mFileId);
            mService.FetchSubtitles(mFileId);
            // Attaches the status observer built in onCreate, which only reacts to the codec error
            // string.
            if (null != playStatusStrObserver) {
                mService.observePlayStatusStr(RemotePlayControlActivity.this, playStatusStrObserver);
            }
            // Loads the repeat mode unless the user changed it within REPEAT_UPDATE_INTERVAL. With
            // mRepeatLastUpdate still 0 it always loads here.
            if (needRefreshRepeat()) {
                updateRepeat();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsBound = false;
        }
    }

    RemotePlayService.CallBacks mCallBacks = new RemotePlayService.CallBacks() {
        @Override
        public void onUIUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
        }

        @Override
        public void onRemoteControlLost() {
            finish();
        }

        @Override
        public void onVideoFileChange() {
            mVideoTitle = mService.getVideoTitle();
            mVideoId = mService.getVideoId();
            mVideoType = mService.getVideoType();

            mTitleTextView.setText(mVideoTitle);
            if (mVideoId != null && mVideoType != null) {
                Uri uri = Uri.parse(ConnectionManager.getPosterUri(mVideoId, mVideoType));
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                        setImageRequest(request).
                        build();

                mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mPoster.setController(controller);
            }
        }

        @Override
        public void onFetchFinished() {
            invalidateOptionsMenu();
        }
    };

    /**
     * True when the server offers version 1 of the Playback controller API but not version 2. The
     * profile menu uses it to hide the subtitle line when nothing is selected.
     */
    public static boolean onlySupportControllerVer1() {
        return Utils.isSupportedWebAPI("SYNO.VideoController.Playback", 1) && !Utils.isSupportedWebAPI("SYNO.VideoController.Playback", 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_page);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        mSeekBar = (SeekBar) findViewById(R.id.PlayerPage_SeekBar);
        mPlay = (ImageButton) findViewById(R.id.PlayerPage_ButtonPlay);
        mStop = (ImageButton) findViewById(R.id.PlayerPage_ButtonStop);
        mVolumeButton = (ImageButton) findViewById(R.id.PlayerPage_ButtonVolume);
        mVolumeButtonGape = findViewById(R.id.PlayerPage_ButtonVolume_gape);
        mTitleTextView = (TextView) findViewById(R.id.PlayerPage_TitleBar);
        mDurationTextView = (TextView) findViewById(R.id.PlayerPage_Duration);
        mPlayingTime = (TextView) findViewById(R.id.PlayerPage_PlayingTime);
        mPoster = (SimpleDraweeView) findViewById(R.id.PlayerPage_ThumbImageView);

        DeviceManager dm = DeviceManager.getInstance(this);
        // vs_version from the default preferences. It is 0 when absent, which keeps quality
        // changes off.
        int version = PreferenceManager.getDefaultSharedPreferences(this).getInt("vs_version", 0);
        mDevice = dm.getSelectedDevice();
        // Without a selected device there is nothing to control, so the activity closes before
        // wiring views or binding the service.
        if (mDevice == null) {
            this.finish();
            return;
        }
        mCanRemux = Common.isSupportRemux(this);
        mCanTranscode = Common.isSupportTranscode(this) && Common.isEnableTranscode(this);
        // Quality changes need transcoding and a vs_version of at least 501; for example, 500
        // leaves the quality entry out of the menu.
        mCanChangeQuality = mCanTranscode && version >= 501;

        SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        int quality = preferences.getInt(KEY_QUALITY, 0);
        // The stored ordinal picks the enum value: the default 0 gives AUTO and a stored 2 gives
        // MEDIUM.
        mTranscodeQuality = TranscodeQuality.values()[quality];

        mHandler = new Handler();
        mIsErrorHandled = false;
        // One reusable indeterminate loading dialog, shown and hidden around play and stop
        // requests by showProgressDialog and dismissProgressDialog.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));

        // While PLAYING or PAUSE the button sends pause to the service. In STOP it starts a fresh
        // play with the current fields.
        mPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayState playState = mService.getPlayState();
                switch (playState) {
                    case PLAYING:
                    case PAUSE:
                        mService.pause(new RemotePlayService.ActionListener() {
                            @Override
                            public void onActionSucceed(Object result) {
                            }

                            @Override
                            public void onActionFail(int errCode) {
                                showError(errCode);
                            }
                        });
                        break;
                    case STOP:
                        startPlay();
                        break;
                }
            }
        });

        // Stop acts only while playing or paused, and closes the screen once the stop succeeds. In
        // STOP state the click does nothing.
        mStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayState playState = mService.getPlayState();
                switch (playState) {
                    case PLAYING:
                    case PAUSE:
                        mService.stop(new RemotePlayService.ActionListener() {
                            @Override
                            public void onActionSucceed(Object result) {
                                finish();
                            }

                            @Override
                            public void onActionFail(int errCode) {
                                showError(errCode);
                            }
                        });
                        break;
                }
            }
        });

        mVolumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeDialog();
            }
        });

        // Returning true consumes the touch. When the device can't seek, the thumb can't be
        // dragged even though the bar may be enabled.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !mSeekable;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The thumb position at release is the seek target. mPosition is updated too, so a
                // later startPlay resumes from there.
                mPosition = seekBar.getProgress();
                mService.seek(mPosition, new RemotePlayService.ActionListener() {
                    @Override
                    public void onActionSucceed(Object result) {
                    }

                    @Override
                    public void onActionFail(int errCode) {
                        // Failures with code 403 are dropped silently; every other code goes
                        // through showError.
                        if (errCode != 403) {
                            showError(errCode);
                        }
                    }
                });
                // Keeps mIsSeekbarTouched set for 2 seconds after release. Removing any pending
                // runnable first makes a repeated drag restart that window instead of ending it
                // early.
                mHandler.removeCallbacks(mStopSeekRunnable);
                mHandler.postDelayed(mStopSeekRunnable, 2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsSeekbarTouched = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for progress set by updateUI, so the time label follows
                // the thumb either way.
                mPlayingTime.setText(Common.getHMSFormatTime(progress));
            }
        });

        // Restores the video identity, start offset and playback options from the launching
        // intent. initUI then shows title and duration with seeking disabled until the service
        // reports PLAYING.
        final Intent intent = getIntent();
        if (intent != null) {
            mPosition = intent.getIntExtra("position", 0);
            mDuration = intent.getIntExtra("duration", 0);
            mVideoId = intent.getStringExtra("id");
            mVideoType = intent.getStringExtra("type");
            mVideoTitle = intent.getStringExtra("video_title");
            mFileId = intent.getStringExtra("file_id");
            mSubtitleId = intent.getStringExtra("subtitle_id");
            mTrackId = intent.getStringExtra("track_id");
            mIsAutoPlay = intent.getBooleanExtra("auto_play", false);
            mTVShowId = intent.getStringExtra("tv_show_id");
            mSeason = intent.getIntExtra("season", 0);
            mEpisode = intent.getIntExtra("episode", 0);
            mCollectionId = intent.getStringExtra("collection_id");
            initUI();
        }

        // The volume button and its spacer only show when the device reports adjustable volume.
        // The same flag decides whether volume keys are intercepted in onKeyDown.
        mVolumeAdjustable = mDevice.isVolumeAdjustable();
        if (mVolumeAdjustable) {
            mVolumeButton.setVisibility(View.VISIBLE);
            mVolumeButtonGape.setVisibility(View.VISIBLE);
        } else {
            mVolumeButton.setVisibility(View.GONE);
            mVolumeButtonGape.setVisibility(View.GONE);
        }
        // Poster URL is built from the video id and type, and loaded through Fresco with
        // center-crop scaling. It is skipped when either value is missing.
        if (mVideoId != null && mVideoType != null) {
            Uri uri = Uri.parse(ConnectionManager.getPosterUri(mVideoId, mVideoType));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                    setImageRequest(request).
                    build();

            mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPoster.setController(controller);
        }

        // Only the ERROR_NEED_AME_CODEC status triggers handling; any other status string is
        // ignored.
        if (null == playStatusStrObserver) {
            playStatusStrObserver = playStatusStr -> {
                if (playStatusStr.equals("ERROR_NEED_AME_CODEC")) {
                    handleAmeError();
                }
            };
        }

        // Wake lock named after the class; acquired and released in onResume and onPause.
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RemotePlayControlActivity.class.getSimpleName());

        // All launching extras are forwarded to the service. BIND_AUTO_CREATE creates the service
        // if needed, and the returned flag only says binding began; mService arrives later in
        // onServiceConnected.
        Intent playIntent = new Intent(this, RemotePlayService.class);
        playIntent.putExtras(getIntent().getExtras());
        mIsBound = bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause, so the lock is held only while the screen is in
        // front.
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        mWakeLock.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Aborts the pending settings request and unbinds, so the service no longer holds this
        // connection after the activity is gone.
        if (mPlaybackSettingTask != null) {
            mPlaybackSettingTask.abort();
            mPlaybackSettingTask = null;
        }
        if (mIsBound || mService != null) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys open the remote volume dialog instead of changing the phone's volume.
        // Returning true stops the system from also handling them.
        if (mVolumeAdjustable && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            showVolumeDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Audio track choice needs remux or transcode, a DEVICE_TYPE_AIRPLAY device and more than one
     * track from the service. It is false before the service connects.
     */
    private boolean canSelectTracks() {
        if (mService == null) {
            return false;
        }
        return (mCanRemux || mCanTranscode) && mDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_AIRPLAY) &&
                mService.getTracks() != null && mService.getTracks().length > 1;
    }

    /**
     * Subtitles are offered when remux or transcode is available or the device is
     * DEVICE_TYPE_UPNP. In addition, there must be at least one fetched subtitle or search must be
     * allowed.
     */
    private boolean canSelectSubtitle() {
        if (mService == null) {
            return false;
        }
        return (mCanRemux || mCanTranscode || mDevice.getType().equals(DeviceListVo.Device.DEVICE_TYPE_UPNP)) &&
                (mService.getSubtitles() != null && mService.getSubtitles().size() > 0 || canSearchSubtitle());
    }

    /**
     * Search needs the can_search_sub preference and a movie, TV show or episode type. The
     * comparison ignores case, and a null mVideoType counts as not a video.
     */
    private boolean canSearchSubtitle() {
        boolean authority_search = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("can_search_sub", false);
        boolean isVideo = Common.VideoType.MOVIE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW_EPISODE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW.toString().equalsIgnoreCase(mVideoType);

        return isVideo && authority_search;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_player, menu);

        // Uses the toolbar's overflow icon, so the repeat and quality menu looks like the standard
        // overflow button.
        menu.findItem(R.id.menu_more).setIcon(getToolBar().getOverflowIcon());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The profile entry shows when either track or subtitle selection is possible. The more
        // entry follows hasRepeat only once the service is bound, and keeps its menu-resource
        // default before that.
        menu.findItem(R.id.playback_profile).setVisible(canSelectTracks() || canSelectSubtitle());
        if (mService != null) {
            menu.findItem(R.id.menu_more).setVisible(mService.hasRepeat());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
     * Rebuilds mProfileMenuItems from the capability checks each time it opens. With both checks
     * true the order is audio track, then subtitle.
     */
    private void openProfileMenuDialog() {
        View v = View.inflate(this, R.layout.dialog_player_menu, null);

        mProfileMenuItems = new ArrayList<>();
        if (canSelectTracks()) {
            mProfileMenuItems.add(MENU_AUDIO_TRACK);
        }
        if (canSelectSubtitle()) {
            mProfileMenuItems.add(MENU_SUBTITLE);
        }

        ListView lv = (ListView) v.findViewById(R.id.listView);
        lv.setAdapter(new ProfileMenuAdapter(this));
        // The clicked position maps through mProfileMenuItems rather than straight to a constant,
        // since either entry may be missing.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            switch (mProfileMenuItems.get(position)) {
                case MENU_AUDIO_TRACK:
                    openTrackDialog();
                    mMenuDialog.dismiss();
                    break;
                case MENU_SUBTITLE:
                    openSubtitleDialog();
                    mMenuDialog.dismiss();
                    break;
            }
        });

        mMenuDialog = new AlertDialog.Builder(this).setView(v).create();
        // Pins the dialog to the top of the window, pushed down by the action bar height, so it
        // opens just below the toolbar like a dropdown.
        Window window = mMenuDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP);
        params.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        window.setAttributes(params);
        mMenuDialog.show();
    }

    /**
     * Repeat is always the first entry; quality follows only when mCanChangeQuality is true.
     */
    private void openMenuDialog() {
        View v = View.inflate(this, R.layout.dialog_player_menu, null);

        mMenuItems = new ArrayList<>();
        mMenuItems.add(MENU_REPEAT);
        if (mCanChangeQuality) {
            mMenuItems.add(MENU_QUALITY);
        }

        ListView lv = (ListView) v.findViewById(R.id.listView);
        lv.setAdapter(new MenuAdapter(this));
        lv.setOnItemClickListener((parent, view, position, id) -> {
            switch (mMenuItems.get(position)) {
                case MENU_REPEAT:
                    openRepeatModeDialog();
                    mMenuDialog.dismiss();
                    break;
                case MENU_QUALITY:
                    selectTranscodeQuality();
                    mMenuDialog.dismiss();
                    break;
            }
        });

        mMenuDialog = new AlertDialog.Builder(this).setView(v).create();
        Window window = mMenuDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP);
        params.y = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
        window.setAttributes(params);
        mMenuDialog.show();
    }

    private void openRepeatModeDialog() {
        View v = View.inflate(this, R.layout.dialog_remote_player_repeat, null);
        // Views are looked up on the dialog after show(), because the content view is attached to
        // the dialog then. OK applies the checked mode; cancel leaves mRepeatMode untouched.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).show();
        RadioButton repeatNone = (RadioButton) dialog.findViewById(R.id.repeat_none);
        RadioButton repeatOne = (RadioButton) dialog.findViewById(R.id.repeat_one);
        RadioButton repeatAll = (RadioButton) dialog.findViewById(R.id.repeat_all);
        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.menu_repeat);

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatNone.isChecked()) {
                    onClickRepeat(RemotePlayService.RepeatMode.NONE);
                } else if (repeatOne.isChecked()) {
                    onClickRepeat(RemotePlayService.RepeatMode.REPEAT_ONE);
                } else if (repeatAll.isChecked()) {
                    onClickRepeat(RemotePlayService.RepeatMode.REPEAT_ALL);
                }

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Pre-checks the radio matching the cached mode, falling back to NONE for any other value.
        if (mRepeatMode.equals(RemotePlayService.RepeatMode.REPEAT_ONE)) {
            repeatOne.setChecked(true);
        } else if (mRepeatMode.equals(RemotePlayService.RepeatMode.REPEAT_ALL)) {
            repeatAll.setChecked(true);
        } else {
            repeatNone.setChecked(true);
        }
    }

    /**
     * Checks the track list again at click time; with one track or none, nothing opens.
     */
    private void openTrackDialog() {
        AudioTrackVo.TrackInfo[] tracks = mService.getTracks();
        if (tracks != null && tracks.length > 1) {
            androidx.fragment.app.DialogFragment sortDialogFragment = PlayerAudioTracksFragment.newInstance(tracks);
            sortDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onAudioTrackSelected(AudioTrackVo.TrackInfo track) {
        if (!track.getId().equals(mTrackId)) {
            mTrackId = track.getId();
            mService.stop(false, new RemotePlayService.ActionListener() {
                @Override
                public void onActionSucceed(Object result) {
                    startPlay();
                }

                @Override
                public void onActionFail(int errCode) {
                    showError(errCode);
                }
            });
        }
    }

    private void openSubtitleDialog() {
        androidx.fragment.app.DialogFragment subtitleDialogFragment = PlayerSubtitleFragment.newInstance(mFileId, mSubtitleId, mVideoType, Common.PlayDestination.REMOTE_PLAY);
        subtitleDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onPlayerSubtitleSelected(final String subtitleId) {
        showProgressDialog();
        mService.stop(false, new RemotePlayService.ActionListener() {
            @Override
            public void onActionSucceed(Object result) {
                mSubtitleId = subtitleId;
                startPlay();
            }

            @Override
            public void onActionFail(int errCode) {
                dismissProgressDialog();
                showError(errCode);
            }
        });
    }

    @Override
    public void finish() {
        CacheManager.getInstance().clear();
        super.finish();
    }

    @Override
    public void showProgressDialog() {
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (!isFinishing() && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * The radio choice only lands in mTempQuality. OK with a different value stores the ordinal
     * with a synchronous commit, then stops and restarts playback so the new level takes effect.
     * For example, switching from AUTO to LOW stores 3, and the next play sends hd_low.
     */
    private void selectTranscodeQuality() {
        mTempQuality = mTranscodeQuality;

        new AlertDialog.Builder(this)
                .setTitle(R.string.str_transcode_quality)
                .setSingleChoiceItems(R.array.airplay_transcode_quality_entries, mTranscodeQuality.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTempQuality = TranscodeQuality.values()[which];
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTranscodeQuality != mTempQuality) {
                            mTranscodeQuality = mTempQuality;
                            getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)
                                    .edit()
                                    .putInt(KEY_QUALITY, mTranscodeQuality.ordinal())
                                    .commit();

                            showProgressDialog();
                            mService.stop(false, new RemotePlayService.ActionListener() {
                                @Override
                                public void onActionSucceed(Object result) {
                                    startPlay();
                                }

                                @Override
                                public void onActionFail(int errCode) {
                                    dismissProgressDialog();
                                    showError(errCode);
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the device title and the initial duration, and sets the bar's max to it. Seeking stays
     * disabled until updateUI sees PLAYING.
     */
    private void initUI() {
        updateToolBarTitle(mDevice.getTitle());

        mTitleTextView.setText(mVideoTitle);
        mDurationTextView.setText(Common.getHMSFormatTime(mDuration));
        mSeekBar.setMax(mDuration);
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
        mSeekable = false;
    }

    /**
     * Sends every current field to the service and clears mIsErrorHandled, so this attempt can
     * show its own error. On success the chosen track and subtitle are saved with
     * setPlaybackSetting. A parental-control failure goes to handleParentControlError instead of
     * showError.
     */
    private void startPlay() {
        showProgressDialog();
        mIsErrorHandled = false;
        // Quality is null when quality changes are unsupported or the level is AUTO.
        String quality = mCanChangeQuality ? mTranscodeQuality.getQualityString() : null;
        mService.play(quality, mFileId, mVideoId, mVideoType, mSubtitleId, mTrackId, mPosition, mDuration,
                mVideoTitle, mTVShowId, mSeason, mEpisode, mCollectionId, mSkipResrtictedVideos, new RemotePlayService.PlaybackActionListener() {
                    @Override
                    public void onParentalPinError(ControllerPlaybackErrVo vo) {
                        handleParentControlError(vo);
                    }

                    @Override
                    public void onActionSucceed(Object result) {
                        dismissProgressDialog();

                        mPlaybackSettingTask = ConnectionManager.setPlaybackSetting(mFileId, mTrackId, mSubtitleId, null);
                    }

                    @Override
                    public void onActionFail(int errCode) {
                        dismissProgressDialog();
                        showError(errCode);
                    }
                });
    }

    /**
     * Replays with the launching intent's values rather than the current fields, so track,
     * subtitle and position changes made since are not carried. mSkipResrtictedVideos is the only
     * current field passed, which lets the skip choice apply.
     */
    private void retryPlay() {
        showProgressDialog();
        String quality = mCanChangeQuality ? mTranscodeQuality.getQualityString() : null;
        Intent intent = getIntent();
        int position = intent.getIntExtra("position", 0);
        int duration = intent.getIntExtra("duration", 0);
        String videoId = intent.getStringExtra("id");
        String type = intent.getStringExtra("type");
        String fileId = intent.getStringExtra("file_id");
        String videoTitle = intent.getStringExtra("video_title");
        String subtitleId = intent.getStringExtra("subtitle_id");
        String trackId = intent.getStringExtra("track_id");
        String tvShowId = intent.getStringExtra("tv_show_id");
        int season = intent.getIntExtra("season", 0);
        int episode = intent.getIntExtra("episode", 0);
        String collectionId = intent.getStringExtra("collection_id");
        mService.play(quality, fileId, videoId, type, subtitleId, trackId, position, duration,
                videoTitle, tvShowId, season, episode, collectionId, mSkipResrtictedVideos, new RemotePlayService.PlaybackActionListener() {
                    @Override
                    public void onParentalPinError(ControllerPlaybackErrVo vo) {
                        handleParentControlError(vo);
                    }

                    @Override
                    public void onActionSucceed(Object result) {
                        dismissProgressDialog();
                        mPlaybackSettingTask = ConnectionManager.setPlaybackSetting(mFileId, trackId, subtitleId, null);
                    }

                    @Override
                    public void onActionFail(int errCode) {
                        dismissProgressDialog();
                        showError(errCode);
                    }
                });
    }

    /**
     * With more than one video involved, the message counts restricted items against the total; a
     * single video uses the generic text for the code. The skip button appears only when
     * getAvailable is nonzero. A PIN or skip retries the play, while cancel closes the screen.
     */
    private void handleParentControlError(ControllerPlaybackErrVo vo) {
        final int limit = vo.getSubError().getRestricted();
        final int total = vo.getSubError().getTotal();
        String skipButtonText = vo.getSubError().getAvailable() == 0 ? null : getString(R.string.str_parental_control_skip_all);
        Utils.showParentalControlDialog(this, total > 1 ? makeParentalErrorMsg(vo.getCode(), limit, total) : VSErrorCode.getErrStr(vo.getCode()),
                getString(android.R.string.ok), getString(android.R.string.cancel), skipButtonText, new ParentalControlCallback() {
                    @Override
                    public void OnPinCodeEntered() {
                        retryPlay();
                    }

                    @Override
                    public void OnCanceled() {
                        dismissProgressDialog();
                        finish();
                    }

                    @Override
                    public void OnSkipped() {
                        mSkipResrtictedVideos = true;
                        retryPlay();
                    }
                });
    }

    /**
     * Code 1400 selects the pincode-required template, any other code the pincode-invalid one. For
     * example, 1400 with limit 2 and total 5 fills ${limit} with 2 and ${total} with 5.
     */
    private String makeParentalErrorMsg(int error, int limit, int total) {
        if (error == 1400) {
            return getString(R.string.str_parental_control_list_pincode_required)
                    .replace("${limit}", String.valueOf(limit)).replace("${total}", String.valueOf(total));
        } else {
            return getString(R.string.str_parental_control_list_pincode_invalid)
                    .replace("${limit}", String.valueOf(limit)).replace("${total}", String.valueOf(total));
        }
    }

    /**
     * Runs on the UI thread for each service update. It refreshes repeat support and mode first,
     * then maps the play state onto the controls.
     */
    private void updateUI() {
        updateRepeatVisibility();
        if (needRefreshRepeat()) {
            updateRepeat();
        }

        PlayState playState = mService.getPlayState();
        PlaybackStatusVo.PlayStatus playStatus = mService.getPlayStatus();

        switch (playState) {
            case STOP:
                mPlay.setImageResource(R.drawable.player_btn_play);
                // STOP resets the bar and label only when the user isn't dragging. It always
                // disables seeking and zeroes mPosition, so the next play starts from the
                // beginning.
                if (!mIsSeekbarTouched) {
                    mSeekBar.setProgress(0);
                    mPlayingTime.setText("00:00");
                }
                mSeekBar.setEnabled(false);
                mSeekable = false;
                mPosition = 0;
                break;
            case PLAYING:
                mPlay.setImageResource(R.drawable.player_btn_pause);
                if (playStatus != null) {
                    // Values are floored, e.g. 12.9 becomes 12. With no status yet, the bar keeps
                    // its previous values and enabled state.
                    mPosition = (int) Math.floor(playStatus.getPosition());
                    mDuration = (int) Math.floor(playStatus.getDuration());
                    if (!mIsSeekbarTouched) {
                        mSeekBar.setProgress(mPosition);
                        mSeekBar.setMax(mDuration);
                        mDurationTextView.setText(Common.getHMSFormatTime(mDuration));
                        mPlayingTime.setText(Common.getHMSFormatTime(mPosition));
                    }
                    mSeekBar.setEnabled(true);
                    // The bar is enabled, but dragging works only if the device is seekable, since
                    // mSeekable drives the touch interceptor.
                    mSeekable = mDevice.isSeekable();
                }
                break;
            case PAUSE:
                // PAUSE keeps the last progress and only restores the play icon.
                mPlay.setImageResource(R.drawable.player_btn_play);
                mSeekBar.setEnabled(true);
                mSeekable = mDevice.isSeekable();
                break;
        }
    }

    /**
     * Ends the post-release window started in onStopTrackingTouch, letting updateUI move the thumb
     * again.
     */
    private final Runnable mStopSeekRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSeekbarTouched = false;
        }
    };

    /**
     * Fetches the current volume before opening the dialog and divides it by 100 to get a
     * fraction, so 45 becomes 0.45. Failures are ignored and no dialog opens.
     */
    private void showVolumeDialog() {
        mService.getVolume(new RemotePlayService.ActionListener() {
            @Override
            public void onActionSucceed(Object result) {
                DeviceVolumeVo vo = (DeviceVolumeVo) result;
                double percent = vo.getDeviceVolume().getVolume() / 100d;
                new VolumeDialog(RemotePlayControlActivity.this, percent).show();
            }

            @Override
            public void onActionFail(int errCode) {
            }
        });
    }

    /**
     * Shows mMenuItems with a title and the current setting as a subtitle. It reads the outer list
     * directly, so it must only be created after openMenuDialog fills that list.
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
            if (convertView == null) {
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.menu_two_line_text, parent, false);
            }

            TextView titleView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            TextView subTitleView = (TextView) convertView.findViewById(R.id.subtitle);
            switch (mMenuItems.get(position)) {
                case MENU_REPEAT:
                    titleView.setText(R.string.menu_repeat);
                    subTitleView.setText(getRepeatModeStringId());
                    subTitleView.setVisibility(View.VISIBLE);
                    break;
                case MENU_QUALITY:
                    titleView.setText(R.string.conversion_quality);
                    // The subtitle is the entries-array item at the current quality's ordinal,
                    // matching the order the quality dialog uses.
                    subTitleView.setText(getResources().getStringArray(R.array.airplay_transcode_quality_entries)[mTranscodeQuality.ordinal()]);
                    subTitleView.setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Shows mProfileMenuItems with the current audio track or subtitle choice. Before the service
     * binds, only the title text is set.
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
            if (convertView == null) {
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.menu_two_line_text, parent, false);
            }

            TextView titleView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            TextView subTitleView = (TextView) convertView.findViewById(R.id.subtitle);
            switch (mProfileMenuItems.get(position)) {
                case MENU_SUBTITLE:
                    titleView.setText(R.string.subtitle_title);
                    if (null != mService) {
                        PlayerSubtitleFragment.SubItem item = mService.getSelectedSubtitle();
                        subTitleView.setVisibility(View.VISIBLE);

                        // A selected subtitle shows its name. With none, the line is hidden on
                        // servers that only support controller version 1; other servers show
                        // no_subtitle.
                        if (item != null) {
                            subTitleView.setText(item.subName);
                        } else if (onlySupportControllerVer1()) {
                            subTitleView.setVisibility(View.GONE);
                        } else {
                            subTitleView.setText(R.string.no_subtitle);
                        }
                    }
                    break;
                case MENU_AUDIO_TRACK:
                    titleView.setText(R.string.audio_track_title);
                    if (null != mService) {
                        AudioTrackVo.TrackInfo tarck = mService.getSelectedTrack();

                        // Shows the selected track's display name, or hides the line when the
                        // service has no selected track.
                        if (null != tarck) {
                            subTitleView.setVisibility(View.VISIBLE);
                            subTitleView.setText(Utils.getAudioTrackName(RemotePlayControlActivity.this, tarck));
                        } else {
                            subTitleView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
            return convertView;
        }
    }

    /**
     * Maps the cached repeat mode to its label; anything other than ALL or ONE reads as none.
     */
    private int getRepeatModeStringId() {
        if (mRepeatMode.equals(RemotePlayService.RepeatMode.REPEAT_ALL)) {
            return R.string.menu_repeat_all;
        } else if (mRepeatMode.equals(RemotePlayService.RepeatMode.REPEAT_ONE)) {
            return R.string.menu_repeat_one;
        } else {
            return R.string.menu_repeat_none;
        }
    }

    /**
     * Stamps the time before sending, so needRefreshRepeat stays false for the next 5 seconds.
     * That keeps updateUI from replacing the user's choice with a value the service may not have
     * updated yet.
     */
    private void onClickRepeat(RemotePlayService.RepeatMode mode) {
        mRepeatLastUpdate = System.currentTimeMillis();
        mRepeatMode = mode;
        mService.repeat(mode);
    }

    /**
     * Invalidates the menu only when repeat support actually changes, avoiding a menu rebuild on
     * every UI update.
     */
    private void updateRepeatVisibility() {
        if (null != mService && mService.hasRepeat() != mHasRepeat) {
            mHasRepeat = mService.hasRepeat();
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads the mode from the service and restarts the refresh window.
     */
    private void updateRepeat() {
        mRepeatLastUpdate = System.currentTimeMillis();
        mRepeatMode = mService.getRepeatMode();
    }

    /**
     * For example, a last update at 10000 ms gives false at 14000 ms, since 4000 is not over 5000,
     * and true at 15001 ms.
     */
    private boolean needRefreshRepeat() {
        return System.currentTimeMillis() - mRepeatLastUpdate > REPEAT_UPDATE_INTERVAL;
    }

    /**
     * Takes the first needed codec from the service, or an empty string when none is listed.
     * AmeManager turns it into the error code that showError resolves into text.
     */
    private void handleAmeError() {
        String codec = "";
        if (!mService.getNeedCodecs().isEmpty()) {
            codec = (String) mService.getNeedCodecs().get(0);
        }
        showError(AmeManager.getOpenStreamAmeFailMsg(this, codec));
    }
}
