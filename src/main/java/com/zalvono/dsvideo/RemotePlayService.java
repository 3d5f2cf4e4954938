/*
 * Keeps the app in step with video playback on the selected remote device and forwards user
 * commands to it. onCreate reads the device, picks which controller API to use, registers the
 * media button and volume receivers, and starts a thread that calls queryStatus once a second.
 * Each status reply is copied into fields shared with play, pause, seek, stop and the notification
 * code. The reply's state string then drives the local play state, the foreground notification,
 * the lock-screen client and volume detection. Bound screens reach the service through
 * RemotePlayBinder and hear back through CallBacks, while other screens get local broadcasts and
 * LiveData.
 */
package com.zalvono.dsvideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.utils.DeviceCustomization;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.controller.ControllerPlaybackErrVo;
import com.zalvono.dsvideo.vos.controller.DeviceVolumeVo;
import com.zalvono.dsvideo.vos.controller.PlaybackStatusVo;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link Service} that controls video playback on a remote device.
 */

public class RemotePlayService extends Service {

    /**
     * Action placed on the intent built by getPlayerIntent, which the notification uses to reopen
     * the control activity.
     */
    public static String REMOTE_PLAY_PAGE = "com.zalvono.dsvideo.REMOTE_PLAY_PAGE";
    /**
     * Same text as one of the state strings that queryStatus handles by publishing the list of
     * codecs the device reports it needs.
     */
    public static final String STATE_ERROR_NEED_AME_CODEC = "ERROR_NEED_AME_CODEC";

    // TransportControl
    public static final String ACTION_PAUSE = "com.zalvono.dsvideo.action.remoteplay.PAUSE";
    /**
     * In onStartCommand, ACTION_PLAY and ACTION_PAUSE both end in pause(null), while ACTION_SKIP
     * and ACTION_REWIND reach only the default branch.
     */
    public static final String ACTION_PLAY = "com.zalvono.dsvideo.action.remoteplay.PLAY";
    public static final String ACTION_STOP = "com.zalvono.dsvideo.action.remoteplay.STOP";
    public static final String ACTION_SKIP = "com.zalvono.dsvideo.action.remoteplay.SKIP";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.zalvono.dsvideo.remoteplay.TOGGLE_PLAYBACK";
    public static final String ACTION_REWIND = "com.zalvono.dsvideo.action.remoteplay.REWIND";

    /**
     * Static handle for code without a binding. It is set in onCreate and cleared in onDestroy
     * only while it still points at this instance, so destroying an older instance cannot wipe a
     * newer one.
     */
    private static RemotePlayService mInstance;
    private static final String NOTIFICATION_CHANNEL_ID = "RemotePlayService";
    /**
     * startForeground and every later notify call use this one id, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFY_ID = 904;
    /**
     * Longest poster side, in pixels, that createResizeBitmap keeps halving down to before the
     * poster goes into the notification.
     */
    private static final int MAX_LONG_LENGTH = 480;
    /**
     * setVolume clamps every request into MIN_VOLUME..MAX_VOLUME, and each volume key press moves
     * the remote volume by VOLUME_CHANGE_UNIT.
     */
    private static final int MAX_VOLUME = 100;
    private static final int MIN_VOLUME = 0;
    private static final int VOLUME_CHANGE_UNIT = 10;
    private String mFileId;
    private String mVideoId;
    private String mVideoType;
    private double mDuration;
    /**
     * Playhead last set by play, seek or a status reply. setWatchStatus reports this value.
     */
    private int mPosition;
    private boolean mIsAutoPaused = false; // When lost audio focus, it's true if state is playing.
    /**
     * Built by play as fileId-videoId-videoType-millis. queryStatus compares it with the client id
     * the device reports to notice that someone else started a video.
     */
    private String mClientId;
    private String mDeviceId;
    private String mDeviceTitle;
    private String mVideoTitle;
    private boolean mIsSupportEpisodeTitle = false;
    /**
     * Chosen once in onCreate. Together with mIsSupportVS2Api it decides whether queryStatus reads
     * the file, video and type ids from the status or parses them out of the client id.
     */
    private int mVideoControlVersion = 1;
    private boolean mIsSupportVS2Api = false;
    private Bitmap mPoster;
    /**
     * Local mirror of the device state. It is only ever assigned in setPlayState, so every change
     * also notifies the bound UI.
     */
    private RemotePlayControlActivity.PlayState mPlayState = RemotePlayControlActivity.PlayState.STOP;
    /**
     * Set by a bound client and cleared in onUnbind. Every use is null-checked because replies can
     * arrive while no client is bound.
     */
    private CallBacks mCallBacks;
    private NotificationCompat.Builder mNotiBuilder;
    private final RemotePlayBinder mBinder = new RemotePlayBinder();
    private NetworkTask<Void, Void, AudioTrackVo> mAudioTrackTask;
    /**
     * Filled only by a successful FetchAudioTracks. The matching selected id comes from each
     * status reply.
     */
    private AudioTrackVo.TrackInfo[] mTracks;
    private String mSelectedTrackId;
    private NotificationManager mNotificationManager;
    /**
     * True from startForeground until stopForeground. It guards show, update and dismiss so each
     * one runs only in the matching state.
     */
    private boolean mIsShowNotification = false;
    private NetworkTask<Void, Void, SubtitleV2Vo> mSubtitleTask;
    private List<PlayerSubtitleFragment.SubItem> mSubItems;
    private String mSelectedSubtitleId;
    private PlaybackStatusVo.PlayStatus mPlayBackStatus;
    private LocalBroadcastManager mLocalBroadcastManager;
    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClientCompat mRemoteControlClientCompat;
    private AudioFocusHelper mAudioFocusHelper;
    private final BroadcastReceiver mSetVolumeReceiver = new SetVolumeReceiver();
    private final BroadcastReceiver mUpdateVolumeReceiver = new UpdateVolumeReceiver();
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioFocusChangeListener();
    /**
     * Starts as NoFocusNoDuck, so giveUpAudioFocus does nothing until focus has actually been
     * gained.
     */
    private AudioFocusHelper.AudioFocus mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
    private VolumeDetector mVolumeDetector;
    /**
     * Copied from the selected device. When false, setVolume and both volume receivers return at
     * once, and status handling never starts the volume detector.
     */
    private boolean mVolumeAdjustable;
    private WifiManager.WifiLock mWifiLock;
    private Thread mTimerThread;
    /**
     * Volatile because the polling thread reads it in its loop while stopPolling clears it from
     * another thread.
     */
    private volatile boolean mIsPolling;
    /**
     * Becomes true after the first status reply. Until then, a null own client id counts as a new
     * video. POLLING_STARTED is broadcast once when it flips.
     */
    private boolean mAtLeastGetStatusOneTime = false;
    /**
     * Updated with postValue because status replies are handled in a network callback rather than
     * on a known main thread.
     */
    private MutableLiveData<String> playStatusStr = new MutableLiveData<>();
    /**
     * Codec names from the last error status, or an empty list when that status carried none.
     */
    private MutableLiveData<List<String>> needCodecs = new MutableLiveData<>();

    public enum RepeatMode {
        NONE,
        REPEAT_ALL,
        REPEAT_ONE
    }

    /**
     * Repeat strings sent to and read from the device. Incoming text is matched without regard to
     * case.
     */
    private static final String KEY_REPEAT_NONE = "repeat_none";
    private static final String KEY_REPEAT_ONE = "repeat_one";
    private static final String KEY_REPEAT_ALL = "repeat_all";

    private RepeatMode mRepeat = RepeatMode.NONE;
    /**
     * True when the last status carried any repeat mode, so callers can tell a reported NONE from
     * a missing field.
     */
    private boolean hasRepeat = false;

    public RepeatMode getRepeatMode() {
        return mRepeat;
    }

    public boolean hasRepeat() {
        return hasRepeat;
    }

    /**
     * Null before the first onCreate and after onDestroy of the current instance.
     */
    public static RemotePlayService getInstance() {
        return mInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the client's callbacks so replies that arrive after unbinding no longer reach that
        // screen.
        mCallBacks = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the device check, so onDestroy's identity check still clears it when onCreate
        // stops early.
        mInstance = this;
        DeviceManager deviceManager = DeviceManager.getInstance(this);

        // Without a selected device the service stops before any receiver, lock, detector or
        // thread is set up. The null and state checks in relaxResources and onDestroy let teardown
        // run over those empty fields.
        if (deviceManager.getSelectedDevice() == null) {
            stopSelf();
            return;
        }
        mDeviceId = deviceManager.getSelectedDevice().getId();
        mDeviceTitle = deviceManager.getSelectedDevice().getTitle();
        mVolumeAdjustable = deviceManager.getSelectedDevice().isVolumeAdjustable();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        // Creating a channel whose id already exists does not add a second channel, so repeating
        // this on each onCreate is fine.
        NotificationChannel mChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(this, RemotePlayIntentReceiver.class);
        // Routes hardware media buttons to RemotePlayIntentReceiver until onDestroy unregisters
        // it. playSetup reuses the same component for the lock-screen client.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), mAudioFocusChangeListener);
        // The volume detector turns local volume key presses into remote volume changes.
        // DeviceCustomization can swap in NullVolumeDetector instead.
        if (DeviceCustomization.disableVolumeDetector()) {
            mVolumeDetector = new NullVolumeDetector();
        } else {
            mVolumeDetector = new RemoteClientVolumeDetector(this, new RemoteClientVolumeDetector.VolumeControl() {
                @Override
                public void onVolumeUp() {
                    // Each press first reads the current remote volume and asks for ten more.
                    // setVolume clamps the result, so 95 becomes 100, not 105. A failed read sends
                    // nothing.
                    RemotePlayService.this.getVolume(new ActionListener() {
                        @Override
                        public void onActionSucceed(Object vo) {
                            int newVolume = ((DeviceVolumeVo) vo).getDeviceVolume().getVolume() + VOLUME_CHANGE_UNIT;
                            RemotePlayService.this.setVolume(newVolume);
                        }

                        @Override
                        public void onActionFail(int errorCode) {

                        }
                    });
                }

                @Override
                public void onVolumeDown() {
                    // Same read-then-set step downwards. For example, 5 becomes -5, which
                    // setVolume clamps to 0.
                    RemotePlayService.this.getVolume(new ActionListener() {
                        @Override
                        public void onActionSucceed(Object vo) {
                            int newVolume = ((DeviceVolumeVo) vo).getDeviceVolume().getVolume() - VOLUME_CHANGE_UNIT;
                            RemotePlayService.this.setVolume(newVolume);
                        }

                        @Override
                        public void onActionFail(int errorCode) {

                        }
                    });
                }

                @Override
                public boolean isWithAudioFocus() {
                    // Detection counts as active only while this service holds audio focus.
                    return mAudioFocus == AudioFocusHelper.AudioFocus.Focused;
                }
            });
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Acquired in playSetup and released in relaxResources, so the Wi-Fi link stays up for
        // polling and control while a video is active.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // Other screens send fractional volumes as local broadcasts. SetVolumeReceiver applies an
        // absolute value and UpdateVolumeReceiver a relative change.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.SET_VOLUME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.UPDATE_VOLUME"));

        // queryStatus builds combined season and episode titles only when the stored vs_version
        // preference is 650 or more.
        int version = PreferenceManager.getDefaultSharedPreferences(this).getInt("vs_version", 0);
        if (version >= 650) {
            mIsSupportEpisodeTitle = true;
        }
        try {
            // The VS2 controller API is used when available. Otherwise version 2 of the older
            // controller API is used if the server offers it. An IOException falls back to version
            // 1 without VS2, and then queryStatus must parse ids from the client id.
            if (Utils.isSupportedWebAPI("SYNO.VideoStation2.Controller.Playback", 1)) {
                mIsSupportVS2Api = true;
                mVideoControlVersion = 1;
            } else {
                mIsSupportVS2Api = false;
                mVideoControlVersion = (ConnectionManager.getApiMaxVersion("SYNO.VideoController.Playback") >= 2) ? 2 : 1;
            }
        } catch (IOException e) {
            mVideoControlVersion = 1;
            mIsSupportVS2Api = false;
            e.printStackTrace();
        }

        // The flag is set before the thread starts so its loop runs. The null check keeps this
        // instance to a single polling thread.
        mIsPolling = true;
        if (mTimerThread == null) {
            mTimerThread = getPollingThread();
            mTimerThread.start();
        }
        // Must exist before FetchSubtitles is called, because that method clears and then fills
        // this list.
        mSubItems = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing. START_NOT_STICKY also means
        // the system does not recreate the service just to redeliver it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        switch (action) {
            case ACTION_PLAY:
            case ACTION_PAUSE:
                // pause(), documented as pause or resume, serves both the play and the pause
                // action.
                pause(null);
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_TOGGLE_PLAYBACK:
                // Sent by the notification's play/pause button. It acts only while playing or
                // paused. In STOP state the case falls through to default and nothing is sent.
                if (mPlayState == RemotePlayControlActivity.PlayState.PLAYING) {
                    // Pause
                    pause(null);
                    break;
                } else if (mPlayState == RemotePlayControlActivity.PlayState.PAUSE) {
                    // Resume
                    pause(null);
                    break;
                }
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Polling is stopped first, so a status reply that arrives late is dropped by the
        // mIsPolling check in queryStatus instead of re-creating the notification or the wake
        // state.
        stopPolling();
        relaxResources();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetVolumeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateVolumeReceiver);

        if (mAudioManager != null && mMediaButtonReceiverComponent != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        }

        // The lock-screen client exists only if playSetup ever ran.
        if (mRemoteControlClientCompat != null) {
            RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        // Aborts any track or subtitle request started by FetchAudioTracks or FetchSubtitles that
        // is still pending.
        if (mAudioTrackTask != null) {
            mAudioTrackTask.abort();
        }

        if (mSubtitleTask != null) {
            mSubtitleTask.abort();
        }
        if (mInstance == this) {
            mInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Called when we gain audio focus
     */
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
        mVolumeDetector.startDetect();
        // Resumes only playback that onLostAudioFocus paused. pause() toggles, so a video the user
        // paused stays paused. The flag is cleared so a second gain does not toggle again.
        if (mPlayState == RemotePlayControlActivity.PlayState.PAUSE && mIsAutoPaused) {
            pause(null);
            mIsAutoPaused = false;
        }
    }

    /**
     * Called when we lose audio focus
     *
     * @param canDuck whether we can duck
     */
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ?
                AudioFocusHelper.AudioFocus.NoFocusCanDuck :
                AudioFocusHelper.AudioFocus.NoFocusNoDuck;
        mVolumeDetector.stopDetect();
        // Reset on every loss, so a gain undoes only a pause caused by the latest loss. A loss
        // that allows ducking never pauses.
        mIsAutoPaused = false;
        if (mPlayState == RemotePlayControlActivity.PlayState.PLAYING && !canDuck) {
            pause(null);
            mIsAutoPaused = true;
        }
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        // Requests focus only when not already focused. If the request is refused, the state stays
        // unchanged and the next playSetup tries again.
        if (mAudioFocus != AudioFocusHelper.AudioFocus.Focused && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
        }
    }

    /**
     * Call when we need to give up audio focus.
     */
    private void giveUpAudioFocus() {
        // Abandons focus only when it is held. If abandoning fails, the state stays Focused.
        if (mAudioFocus == AudioFocusHelper.AudioFocus.Focused && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Release using resources.
     */
    private void relaxResources() {
        // Shared teardown for a successful stop, a STOPPED status and onDestroy. The focus,
        // notification and Wi-Fi steps each check their own state first, so calling this again
        // does nothing for them.
        giveUpAudioFocus();
        dismissNotificationIfNeed();
        releaseWifiLock();
        if (mVolumeDetector != null) {
            mVolumeDetector.stopDetect();
        }
    }

    /**
     * Make sure wifi is running when device is sleeping.
     */
    private void acquireWifiLock() {
        // WifiLock is reference-counted by default, so skipping acquire while the lock is held
        // keeps one acquire per release.
        if (mWifiLock == null || mWifiLock.isHeld()) {
            return;
        }
        mWifiLock.acquire();
    }

    /**
     * No need to keep wifi running when device is not using this service.
     */
    private void releaseWifiLock() {
        if (mWifiLock == null || !mWifiLock.isHeld()) {
            return;
        }
        mWifiLock.release();
    }

    private void stopPolling() {
        // The thread is not interrupted. It sees the cleared flag after its current query and
        // one-second sleep, and then exits.
        mIsPolling = false;
        mTimerThread = null;
    }

    public void setCallBack(CallBacks callBacks) {
        mCallBacks = callBacks;
    }

    public RemotePlayControlActivity.PlayState getPlayState() {
        return mPlayState;
    }

    public PlaybackStatusVo.PlayStatus getPlayStatus() {
        return mPlayBackStatus;
    }

    public String getVideoTitle() {
        return mVideoTitle;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getVideoType() {
        return mVideoType;
    }

    public Bitmap getPoster() {
        return mPoster;
    }


    /**
     * Matches the audio id from the last status reply. Returns null when there are no tracks, no
     * selected id or no match.
     */
    public AudioTrackVo.TrackInfo getSelectedTrack() {
        if (mTracks != null && mTracks.length > 0) {
            for (AudioTrackVo.TrackInfo track : mTracks) {
                if (track.getId().equals(mSelectedTrackId)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup for subtitles by subId. Returns null when the list is empty or no item matches
     * mSelectedSubtitleId.
     */
    public PlayerSubtitleFragment.SubItem getSelectedSubtitle() {
        if (mSubItems != null && mSubItems.size() > 0) {
            for (PlayerSubtitleFragment.SubItem subItem : mSubItems) {
                if (subItem.subId.equals(mSelectedSubtitleId)) {
                    return subItem;
                }
            }
        }
        return null;
    }

    public AudioTrackVo.TrackInfo[] getTracks() {
        return mTracks;
    }

    public List<PlayerSubtitleFragment.SubItem> getSubtitles() {
        return mSubItems;
    }

    public void FetchAudioTracks(String fileId) {
        // The task is kept so onDestroy can abort it. onFetchFinished fires after success and
        // after both failures, so the caller always stops waiting, but the tracks are replaced
        // only on success.
        mAudioTrackTask = ConnectionManager.getAudioTrackList(fileId, new ConnectionManager.OnGetAudioTrackListener() {
            @Override
            public void onGetAudioTrackList(AudioTrackVo vo) {
                RemotePlayService.this.mTracks = vo.getData().getTracks();
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }
            }

            @Override
            public void onGetError(int errorCode) {
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }

            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }
            }
        });
    }

    public void FetchSubtitles(String fileId) {
        // Cleared before the request, so after a failure the list stays empty while
        // onFetchFinished still fires.
        mSubItems.clear();
        mSubtitleTask = ConnectionManager.getSubtitleListV2(fileId, new ConnectionManager.SubtitleV2Listener() {
            @Override
            public void onGetSubtitle(SubtitleV2Vo vo) {
                // Each subtitle becomes a SubItem holding its id and display title, in the order
                // the server returned them.
                for (SubtitleV2Vo.SubtitleV2 subtitles : vo.getData()) {
                    PlayerSubtitleFragment.SubItem item = new PlayerSubtitleFragment.SubItem(subtitles.getId(), subtitles.getDisplayTitle());
                    mSubItems.add(item);
                }
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }
            }

            @Override
            public void onGetError(int errorCode) {
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }

            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if (mCallBacks != null) {
                    mCallBacks.onFetchFinished();
                }
            }
        });
    }


    /**
     * Play the video with specified file id, video id, and video type on the remote device.
     *
     * @param fileId       the file id of the selected video
     * @param videoId      the video id of the selected video
     * @param videoType    the video type of the selected video
     * @param audioId      the audio id of the selected video
     * @param subtitleId   the subtitle id of the selected video
     * @param position     the playhead position of video
     * @param duration     the duration of video
     * @param videoTitle   the title of video
     * @param actionListen the listener for action
     */
    public void play(String id, String fileId, String videoId, String videoType, String audioId, String subtitleId, int position, int duration, String videoTitle, String bitrate, int maxWidth, int maxHeight, String selected, boolean transcode, final PlaybackActionListener actionListen) {
        // Stored before the request, so setWatchStatus and getPlayerIntent already refer to the
        // new video while the reply is pending.
        mFileId = fileId;
        mVideoId = videoId;
        mVideoType = videoType;
        mPosition = position;
        mDuration = duration;
        mVideoTitle = videoTitle;
        // The timestamp makes each play request's client id unique. For example, file 5, video 7,
        // type movie gives "5-7-movie-1234567". With older APIs, queryStatus reads the first three
        // dash-separated parts back.
        mClientId = String.format("%s-%s-%s-%s", fileId, videoId, videoType, System.currentTimeMillis());
        // On success the listener hears first and then playSetup takes focus, sets up the
        // lock-screen client, fetches the poster and takes the Wi-Fi lock. Parental PIN errors and
        // other errors go only to the listener.
        ConnectionManager.playbackPlay(mDeviceId, mFileId, mDeviceTitle, mClientId, mPosition, audioId, subtitleId, id, bitrate, maxWidth, maxHeight, selected, transcode, new ConnectionManager.OnControllerParentalPinErrListener() {

            @Override
            public void onParentalPinError(ControllerPlaybackErrVo controllerPlaybackErrVo) {
                if (actionListen != null) {
                    actionListen.onParentalPinError(controllerPlaybackErrVo);
                }
            }

            @Override
            public void onPlaybackPlay(BaseVo2 vo) {
                if (actionListen != null) {
                    actionListen.onActionSucceed(vo);
                }
                playSetup();
            }

            @Override
            public void onGetError(int errorCode) {
                if (actionListen != null) {
                    actionListen.onActionFail(errorCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
        // The repeat mode resets locally right away. The next status reply overwrites it with the
        // device's mode.
        mRepeat = RepeatMode.NONE;

    }

    /**
     * Pause or resume the video.
     */
    public void pause(final ActionListener actionListen) {
        // This listener has no success callback, so actionListen hears only failures. The new
        // state arrives through polling.
        ConnectionManager.playbackPause(mDeviceId, new ConnectionManager.OnGetErrorListener() {
            @Override
            public void onGetError(int errorCode) {
                if (actionListen != null) {
                    actionListen.onActionFail(errorCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
        // Saves the watch position with every pause or resume. setWatchStatus does nothing unless
        // a video is playing or paused.
        setWatchStatus();
    }

    /**
     * Set the position of playback.
     *
     * @param position     position value
     * @param actionListen listener for seek action
     */
    public void seek(int position, final ActionListener actionListen) {
        // The position is stored first, so setWatchStatus reports the seek target instead of the
        // old playhead.
        mPosition = position;
        setWatchStatus();
        ConnectionManager.playbackSeek(mDeviceId, position, new ConnectionManager.OnGetErrorListener() {
            @Override
            public void onGetError(int errorCode) {
                if (actionListen != null) {
                    actionListen.onActionFail(errorCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
    }

    /**
     * Both short forms pass isControlLost = true, so a successful stop also calls
     * onRemoteControlLost on the bound UI.
     */
    public void stop() {
        stop(null);
    }

    public void stop(final ActionListener actionListen) {
        stop(true, actionListen);
    }

    /**
     * Stop playback on the remote device.
     */
    public void stop(final boolean isControlLost, final ActionListener actionListen) {
        // The position is saved before the stop request, while mPlayState still says playing or
        // paused.
        setWatchStatus();
        ConnectionManager.playbackStop(mDeviceId, new ConnectionManager.OnPlaybackStopListener() {
            @Override
            public void onPlaybackStop(BaseVo vo) {
                if (actionListen != null) {
                    actionListen.onActionSucceed(vo);
                }
                // On success, focus, notification, Wi-Fi lock and volume detection are released
                // before the state becomes STOP and onUIUpdate fires.
                relaxResources();
                setPlayState(RemotePlayControlActivity.PlayState.STOP);
                if (mCallBacks != null && isControlLost) {
                    mCallBacks.onRemoteControlLost();
                }
            }

            @Override
            public void onGetError(int errorCode) {
                if (actionListen != null) {
                    actionListen.onActionFail(errorCode);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
    }

    /**
     * Set the playhead position and watch status for current video.
     */
    public void setWatchStatus() {
        // Reports mPosition only while a video is active and its file id is known.
        if (mPlayState == RemotePlayControlActivity.PlayState.PLAYING || mPlayState == RemotePlayControlActivity.PlayState.PAUSE) {
            if (mFileId != null) {
                ConnectionManager.setWatchStatus(mFileId, mPosition, null);
            }
        }
    }

    public void repeat(RepeatMode repeatMode) {
        // Only sends the mode string. mRepeat stays as it is here and follows the next status
        // reply.
        ConnectionManager.playbackRepeat(mDeviceId, getStringFromRepeatMode(repeatMode), new ConnectionManager.OnGetErrorListener() {
            @Override
            public void onGetError(int errorCode) {

            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }
        });
        setWatchStatus();
    }

    public void getVolume(final ActionListener actionListen) {
        // Errors produce no callback, so actionListen can only ever get onActionSucceed with a
        // DeviceVolumeVo.
        ConnectionManager.getRemoteDeviceVolume(mDeviceId, new ConnectionManager.onGetDeviceVolumeListener() {
            @Override
            public void onGetDeviceVolume(DeviceVolumeVo vo) {
                if (actionListen != null) {
                    actionListen.onActionSucceed(vo);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }

            @Override
            public void onGetError(int errorCode) {

            }
        });
    }

    public void setVolume(int volume) {
        if (!mVolumeAdjustable) {
            return;
        }
        // Clamps into 0..100. For example, 130 becomes 100, -20 becomes 0 and 45 is unchanged.
        final int newVolume = Math.max(Math.min(volume, MAX_VOLUME), MIN_VOLUME);
        ConnectionManager.setRemoteDeviceVolume(mDeviceId, newVolume, new ConnectionManager.onSetDeviceVolumeListener() {
            @Override
            public void onSetDeviceVolume(BaseVo vo) {

            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }

            @Override
            public void onGetError(int errorCode) {

            }
        });
    }

    /**
     * Query the playback status of the remote device and update the local state accordingly.
     */
    public void queryStatus() {
        ConnectionManager.playbackStatus(mDeviceId, new ConnectionManager.GetPlaybackStatusListener() {
            @Override
            public void onGetPlaybackStatus(PlaybackStatusVo vo) {
                // Replies that arrive after stopPolling are dropped, so nothing is set up again on
                // a stopping service.
                if (!mIsPolling) return;

                // Kept so the notification is rebuilt only when the state changes, not on every
                // poll.
                RemotePlayControlActivity.PlayState previousState = mPlayState;
                // Update playback info
                mPlayBackStatus = vo.getPlayStatus();
                if (mPlayBackStatus.getRepeatMode() != null) {
                    mRepeat = getRepeatModeFromString(mPlayBackStatus.getRepeatMode());
                    hasRepeat = true;
                } else {
                    mRepeat = RepeatMode.NONE;
                    hasRepeat = false;
                }
                // The reported position is truncated to int.
                mPosition = (int) mPlayBackStatus.getPosition();
                mVideoTitle = mPlayBackStatus.getTitle();
                mDuration = mPlayBackStatus.getDuration();

                String clientId = mPlayBackStatus.getClientId();
                // For TV shows, the plain title is replaced by the combined title from
                // Common.appendTitleSE built from season, episode and tagline.
                if ((mPlayBackStatus.getTVshowInfo() != null) && (mIsSupportEpisodeTitle)) {
                    String vsTitle = mPlayBackStatus.getTitle();
                    int season = mPlayBackStatus.getTVshowInfo().getSeason();
                    int episode = mPlayBackStatus.getTVshowInfo().getEpisode();
                    String tvShowEpisodeTitle = mPlayBackStatus.getTagline();
                    mVideoTitle = Common.appendTitleSE(vsTitle, season, episode, tvShowEpisodeTitle);
                }
                mSelectedTrackId = mPlayBackStatus.getAudioId();
                mSelectedSubtitleId = mPlayBackStatus.getSubtitleId();
                // A new video is detected when the device reports a client id different from ours
                // (another client started playback), or on the very first reply when this service
                // never called play. After the first reply, a null client id from the device never
                // counts.
                if ((clientId != null && !clientId.equals(mClientId)) || (mClientId == null && !mAtLeastGetStatusOneTime)) {
                    mClientId = clientId;

                    // Newer APIs carry the ids in the status, while older ones can only recover
                    // them from the client id.
                    if (mIsSupportVS2Api || (mVideoControlVersion >= 2)) {
                        mFileId = mPlayBackStatus.getFileId();
                        mVideoId = mPlayBackStatus.getVideoId();
                        mVideoType = mPlayBackStatus.getVideoType();
                    } else {
                        // No support for VideoStation V2 api.
                        if (mClientId != null) {
                            // For example, "5-7-movie-1234567" splits into 5, 7 and movie. An id
                            // with fewer than three parts leaves the previous ids in place.
                            String[] cells = mClientId.split("-");
                            if (cells.length >= 3) {
                                mFileId = cells[0];
                                mVideoId = cells[1];
                                mVideoType = cells[2];
                            }
                        }
                    }

                    if (mCallBacks != null) {
                        mCallBacks.onVideoFileChange();
                    }

                    // Takes focus again and refreshes the lock-screen client, poster, metadata and
                    // Wi-Fi lock for the new video.
                    playSetup();
                }

                // Check whether or not the video has been switched by another client.
                if (mIsSupportVS2Api || (mVideoControlVersion >= 2)) {
                    // Catches a different file under the same client id, which only newer APIs
                    // report. A null mFileId skips this, leaving the first id to the block above.
                    String newFileId = mPlayBackStatus.getFileId();
                    if (mFileId != null && !mFileId.equals(newFileId)) {
                        mFileId = newFileId;
                        mVideoId = mPlayBackStatus.getVideoId();
                        mVideoType = mPlayBackStatus.getVideoType();
                        if (mCallBacks != null) {
                            mCallBacks.onVideoFileChange();
                        }
                        playSetup();
                    }
                }

                // Map the reported playback state onto the local play state, notification and remote control client.
                String playbackStatus = mPlayBackStatus.getState();
                // PLAYING and PAUSED show the notification once, and rebuild it whenever the state
                // changes so the play/pause icon matches.
                switch (playbackStatus) {
                    case "PLAYING":
                        setPlayState(RemotePlayControlActivity.PlayState.PLAYING);
                        showNotificationIfNeed();
                        if (previousState != RemotePlayControlActivity.PlayState.PLAYING) {
                            updateNotification();
                        }
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        }
                        if (mVolumeAdjustable) {
                            mVolumeDetector.startDetect();
                        }
                        break;
                    case "PAUSED":
                        setPlayState(RemotePlayControlActivity.PlayState.PAUSE);
                        showNotificationIfNeed();
                        if (previousState != RemotePlayControlActivity.PlayState.PAUSE) {
                            updateNotification();
                        }
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        }
                        if (mVolumeAdjustable) {
                            mVolumeDetector.startDetect();
                        }
                        break;
                    case "STOPPED":
                        // STOPPED releases focus, notification and Wi-Fi lock and resets the
                        // position to 0.
                        setPlayState(RemotePlayControlActivity.PlayState.STOP);
                        relaxResources();
                        mPosition = 0;
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        }
                        if (mVolumeAdjustable) {
                            mVolumeDetector.stopDetect();
                        }
                        break;
                    case "TRANSITIONING":
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                        }
                        if (mVolumeAdjustable) {
                            mVolumeDetector.startDetect();
                        }
                        break;
                    case "ERROR_NEED_AME_CODEC":
                        // Publish the codecs the device is missing, then stop playback.
                    case "ERROR":
                            // Falls through from the codec error into ERROR. The codec list is
                            // posted before stopping so observers can read it through
                            // getNeedCodecs. stop(false, null) avoids onRemoteControlLost. This
                            // case then falls into default.
                            List<String> needcodec = mPlayBackStatus.getNeedCodecs() == null ? new ArrayList<>() : mPlayBackStatus.getNeedCodecs();
                            needCodecs.postValue(needcodec);
                        stop(false, null);
                        setPlayState(RemotePlayControlActivity.PlayState.STOP);
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        }
                        if (mVolumeAdjustable) {
                            mVolumeDetector.stopDetect();
                        }

                    default:
                        break;
                }

                // The raw state string is posted on every handled reply, including states the
                // switch does not match.
                playStatusStr.postValue(playbackStatus);

                // Send a broadcast to others to make them know that polling has started.
                if (!mAtLeastGetStatusOneTime) {
                    // Flipped before the broadcast, so POLLING_STARTED is sent once per service
                    // instance.
                    mAtLeastGetStatusOneTime = true;
                    mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.POLLING_STARTED"));
                }
                // Sent after every handled reply so listeners can re-read the getters.
                mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.STATUS_UPDATE"));
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {

            }

            @Override
            public void onGetError(int errorCode) {
            }
        });
    }

    /**
     * Observe the raw playback state string reported by the remote device.
     */
    public void observePlayStatusStr(LifecycleOwner owner, Observer<String> observer) {
        // Delivery follows the owner's lifecycle, as LiveData does.
        playStatusStr.observe(owner, observer);
    }

    public List<String> getNeedCodecs() {
        // Returns an empty list until an error status has posted a value.
        return needCodecs.getValue() != null ? needCodecs.getValue() : new ArrayList<>();
    }
    /**
     * Set remote control play state.
     *
     * @param state play state
     */
    private void setPlayState(RemotePlayControlActivity.PlayState state) {
        // Every state change passes through here, so the bound UI refreshes each time.
        mPlayState = state;
        if (mCallBacks != null) {
            mCallBacks.onUIUpdate();
        }
    }

    /**
     * Create a background thread that polls the playback status once per second.
     *
     * @return Thread for polling
     */
    private Thread getPollingThread() {
        return new Thread(() -> {
            // Counts polls. With the one-second sleep, the watch status is saved roughly every ten
            // seconds, at polls 10, 20, 30 and so on.
            int controlTimer = 0;
            while (mIsPolling) {
                // Runs regardless of reply timing. The listener in queryStatus handles each reply
                // separately.
                queryStatus();

                // Update the watch status every 10 polls.
                if (++controlTimer >= 10) {
                    setWatchStatus();
                    controlTimer = 0;
                }

                try {
                    // An interrupt is only logged. The loop keeps running while mIsPolling stays
                    // true.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Setup basic playback information.
     */
    private void playSetup() {
        tryToGetAudioFocus();
        // Created once and registered with AudioManager, with a broadcast PendingIntent that
        // targets the media button receiver. onDestroy unregisters it.
        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this,
                    0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        // Indicate you're ready to receive events
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        // The lock screen and other controllers get play, pause and stop only.
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        // Cleared so downloadPoster fetches the new video's artwork instead of returning early on
        // the old one.
        mPoster = null;
        downloadPoster();
        // Metadata is written now with the current title and duration. The poster follows later
        // from the downloadPoster callback, which calls updateMetaData again.
        updateMetaData();
        acquireWifiLock();

        if (mVolumeAdjustable) {
            mVolumeDetector.startDetect();
        }
    }

    /**
     * Update the icon and title on background, lock screen and etc.
     */
    private void updateMetaData() {
        // Nothing is written before playSetup has created the client.
        if (mRemoteControlClientCompat == null) {
            return;
        }
        // editMetadata(true) starts from empty metadata, so anything not put here is dropped from
        // the lock-screen display.
        final RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mVideoTitle)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (long) mDuration)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, " ");
        // The editor gets its own copy of mPoster, and a recycled poster is skipped.
        if (mPoster != null && !mPoster.isRecycled()) {
            // 100 is the artwork key
            editor.putBitmap(100, mPoster.copy(mPoster.getConfig(), false));
        }
        editor.apply();
    }

    /**
     * Call when we need to show notification.
     */
    private void showNotificationIfNeed() {
        // Runs startForeground only on the first PLAYING or PAUSED reply after the notification
        // was dismissed.
        if (mIsShowNotification) {
            return;
        }
        createNotification();
        mIsShowNotification = true;
    }

    /**
     * Call when we need to stop showing notification.
     */
    private void dismissNotificationIfNeed() {
        if (!mIsShowNotification) {
            return;
        }
        // stopForeground(true) also removes the notification. Resetting the flag lets the next
        // PLAYING or PAUSED reply recreate it.
        stopForeground(true);
        mIsShowNotification = false;
    }

    /**
     * Call when we need to update notification.
     */
    private void updateNotification() {
        if (!mIsShowNotification) {
            return;
        }
        // Reposting under the foreground id replaces the notification in place.
        mNotificationManager.notify(NOTIFY_ID, getNotification());
    }

    /**
     * Call when we need to create notification.
     */
    private void createNotification() {
        // Promotes the service to the foreground with the playback notification attached.
        startForeground(NOTIFY_ID, getNotification());
    }

    /**
     * Get notification object for notification.
     *
     * @return Notification object for notification
     */
    private Notification getNotification() {
        // Starts a poster fetch if none is loaded. The notification built now may lack the poster,
        // and the fetch callback calls updateNotification to rebuild it.
        downloadPoster();
        // Tapping opens the control activity with the current position, ids and title.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
        final PendingIntent intent = PendingIntent.getActivity(this, 0, getPlayerIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder is created once and reused for every update.
        if (mNotiBuilder == null) {
            mNotiBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        RemoteViews remoteView = getRemoteView();
        mNotiBuilder.setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(intent)
                .setContent(remoteView)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteView)
                .setOngoing(true);
        Notification notification = mNotiBuilder.build();
        notification.contentView = remoteView;
        return notification;
    }

    /**
     * Get custom remote view (content view) for notification.
     *
     * @return Custom remote view for notification
     */
    private RemoteViews getRemoteView() {
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // Both service PendingIntents use request code 0 but carry different actions, so they stay
        // distinct and each reaches onStartCommand with its own action.
        final PendingIntent pi = PendingIntent.getService(this, 0,
                getPlayPauseIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent pd = PendingIntent.getService(this, 0,
                getStopIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.playPauseView, pi);
        remoteView.setOnClickPendingIntent(R.id.removeView, pd);

        remoteView.setTextViewText(R.id.titleView, mVideoTitle);
        if (mPoster != null && !mPoster.isRecycled()) {
            remoteView.setImageViewBitmap(R.id.iconView, createResizeBitmap(mPoster));
        }
        // Shows the pause icon while playing and the play icon while paused. STOP keeps the
        // layout's default image.
        if (mPlayState == RemotePlayControlActivity.PlayState.PLAYING) {
            remoteView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_pause_sm_dark);
        } else if (mPlayState == RemotePlayControlActivity.PlayState.PAUSE) {
            remoteView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_play_sm_dark);
        }

        return remoteView;
    }

    public Intent getPlayerIntent() {

        final Intent intent = new Intent(RemotePlayService.this, RemotePlayControlActivity.class);
        intent.setAction(REMOTE_PLAY_PAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("position", mPosition);
        // Duration is added both as a plain extra and inside the bundle. putExtras merges the
        // bundle, so the same int ends up under "duration".
        intent.putExtra("duration", (int) mDuration);

        bundle.putString("id", mVideoId);
        bundle.putString("type", mVideoType);
        bundle.putString("video_title", mVideoTitle);
        bundle.putString("file_id", mFileId);
        bundle.putInt("duration", (int) mDuration);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Handled by onStartCommand as ACTION_TOGGLE_PLAYBACK.
     */
    private Intent getPlayPauseIntent() {
        Intent intent = new Intent(this, RemotePlayService.class);
        intent.setAction(ACTION_TOGGLE_PLAYBACK);

        return intent;
    }

    private Intent getStopIntent() {
        Intent intent = new Intent(this, RemotePlayService.class);
        intent.setAction(RemotePlayService.ACTION_STOP);

        return intent;
    }
    /**
     * Download the poster asynchronously if it is not loaded yet.
     */
    private void downloadPoster() {
        // The poster URL needs both ids. A loaded, unrecycled poster is kept, and playSetup nulls
        // it to force a fetch for a new video.
        if (mVideoId == null || mVideoType == null) {
            return;
        }
        if (mPoster != null && !mPoster.isRecycled()) {
            return;
        }

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(ConnectionManager.getPosterUri(this.mVideoId, this.mVideoType))).build();

        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);

        // Results are delivered through UiThreadImmediateExecutorService, so the notification and
        // metadata are updated on the main thread.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // Fresco's bitmap is only guaranteed valid during this callback, so a copy is
                // kept. Both the notification and the lock-screen metadata are then refreshed.
                if (bitmap != null && !bitmap.isRecycled()) {
                    mPoster = bitmap.copy(bitmap.getConfig(), false);
                } else {
                    mPoster = null;
                }
                updateNotification();
                updateMetaData();
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

            }
        }, UiThreadImmediateExecutorService.getInstance());

    }

    /**
     * Resize bitmap to suit for notification.
     *
     * @param bitmap original bitmap
     * @return new bitmap
     */
    private Bitmap createResizeBitmap(Bitmap bitmap) {
        // Halving keeps the aspect ratio apart from integer rounding. For example, 2000x1500
        // becomes 1000x750, then 500x375, then 250x187, because 500 still exceeds 480.
        int longside = MAX_LONG_LENGTH;
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        int bmpLongSide = (bitmap.getHeight() > bitmap.getWidth()) ? bitmap.getHeight() : bitmap.getWidth();
        while (bmpLongSide > longside) {
            bmpLongSide = bmpLongSide / 2;
            newWidth = newWidth / 2;
            newHeight = newHeight / 2;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A duckable loss counts as ducking only for volume-adjustable devices. Otherwise it
            // is handled like a full loss, which pauses playback. Other focus changes are not
            // handled.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
                    onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mVolumeAdjustable) {
                        mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusCanDuck;
                        onLostAudioFocus(true);
                    } else {
                        mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
                        onLostAudioFocus(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
                    onLostAudioFocus(false);
                    break;
            }
        }
    }

    private class UpdateVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mVolumeAdjustable) {
                return;
            }
            // The extra is a relative fraction. For example, 0.5 adds 50 to the current volume and
            // -0.25 subtracts 25 before setVolume clamps.
            double volumeUpdate = intent.getDoubleExtra("volume", 0.0);
            Log.d("receiver", "Got message volumeUpdate: " + volumeUpdate);

            // The current volume is read first because the change is relative. If the read fails,
            // nothing is set.
            getVolume(new ActionListener() {
                @Override
                public void onActionSucceed(Object vo) {
                    int newVolume = ((DeviceVolumeVo) vo).getDeviceVolume().getVolume() + (int) (volumeUpdate * 100.00);
                    setVolume(newVolume);
                }

                @Override
                public void onActionFail(int errorCode) {

                }
            });
        }
    }

    private class SetVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mVolumeAdjustable) {
                return;
            }
            // The extra is an absolute fraction. For example, 0.456 rounds to 46, and 1.2 gives
            // 120, which setVolume clamps to 100.
            double volume = intent.getDoubleExtra("volume", 0.0);
            Log.d("receiver", "Got message volume: " + volume);
            setVolume((int) Math.round(volume * 100.00));
        }
    }

    /**
     * onFetchFinished follows any outcome of a track or subtitle fetch. onUIUpdate follows every
     * state change. onVideoFileChange follows a video switch seen in a status reply.
     * onRemoteControlLost follows a successful stop with isControlLost.
     */
    public interface CallBacks {
        void onFetchFinished();

        void onUIUpdate();

        void onVideoFileChange();

        void onRemoteControlLost();
    }

    public interface ActionListener {
        void onActionSucceed(Object vo);

        void onActionFail(int errorCode);
    }

    /**
     * Adds the parental PIN error that only play reports.
     */
    public interface PlaybackActionListener extends ActionListener {

        void onParentalPinError(ControllerPlaybackErrVo controllerPlaybackErrVo);
    }


    /**
     * Binder class for {@link android.content.ServiceConnection}.
     */
    public class RemotePlayBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        RemotePlayService getPlayService() {
            return RemotePlayService.this;
        }

    }

    /**
     * Matching ignores case, and unknown text falls back to NONE. queryStatus calls this only when
     * the repeat field is non-null.
     */
    private RepeatMode getRepeatModeFromString(String value) {
        if (value.equalsIgnoreCase(KEY_REPEAT_NONE)) {
            return RepeatMode.NONE;
        } else if (value.equalsIgnoreCase(KEY_REPEAT_ONE)) {
            return RepeatMode.REPEAT_ONE;
        } else if (value.equalsIgnoreCase(KEY_REPEAT_ALL)) {
            return RepeatMode.REPEAT_ALL;
        }
        return RepeatMode.NONE;
    }

    /**
     * Reverse mapping used by repeat. Any mode maps to one of the three strings, with NONE as the
     * fallback.
     */
    private String getStringFromRepeatMode(RepeatMode mode) {
        if (mode.equals(RepeatMode.NONE)) {
            return KEY_REPEAT_NONE;
        } else if (mode.equals(RepeatMode.REPEAT_ONE)) {
            return KEY_REPEAT_ONE;
        } else if (mode.equals(RepeatMode.REPEAT_ALL)) {
            return KEY_REPEAT_ALL;
        }
        return KEY_REPEAT_NONE;
    }

}
