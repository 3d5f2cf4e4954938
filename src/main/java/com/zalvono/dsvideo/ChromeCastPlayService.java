/*
 * Connects to the Cast device chosen in DeviceManager, launches a receiver application on it, and
 * controls playback there through a RemoteMediaPlayer. A VideoMessageChannel reports play status,
 * video data and repeat mode back to the service. Calls run in this order: onCreate builds the
 * GoogleApiClient and connects it, onConnected calls lunchCastApp, and a successful launch creates
 * the channel and the player. play(...) can do nothing before that point. Status reports from the
 * channel drive the foreground notification, the lock-screen RemoteControlClient, the registered
 * CallBacks and local broadcasts. Connection failure, application disconnect and onDestroy all go
 * through teardown, which releases the session and stops the service.
 */
package com.zalvono.dsvideo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DeviceCustomization;
import com.zalvono.lib.util.Installation;
import com.zalvono.sylib.util.HashUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is started with intents for notification and media-button actions and is bound by
 * clients through PlayBackBinder. It keeps one Cast session for the device that was selected when
 * it was created.
 */
@SuppressLint("InlinedApi")
public class ChromeCastPlayService extends Service {

    /**
     * onStartCommand dispatches PAUSE, PLAY, STOP and TOGGLE_PLAYBACK. The notification's buttons
     * send TOGGLE_PLAYBACK and STOP.
     */
    public static final String ACTION_PAUSE = "com.zalvono.dsvideo.action.cast.PAUSE";
    public static final String ACTION_PLAY = "com.zalvono.dsvideo.action.cast.PLAY";
    public static final String ACTION_REWIND = "com.zalvono.dsvideo.action.cast.REWIND";
    public static final String ACTION_SKIP = "com.zalvono.dsvideo.action.cast.SKIP";
    public static final String ACTION_STOP = "com.zalvono.dsvideo.action.cast.STOP";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.zalvono.dsvideo.cast.TOGGLE_PLAYBACK";

    private static final String TAG = ChromeCastPlayService.class.getSimpleName();

    /**
     * Set in onCreate. onDestroy clears it only while it still points at this instance, so a newer
     * instance is never cleared by an older one being destroyed.
     */
    private static ChromeCastPlayService sInstance;

    /**
     * Cast volume runs from 0 to 1. A volume-key step adds or subtracts 0.1, so 0.45 becomes 0.55,
     * and 0.95 becomes 1.05, which setVolume clamps to 1.
     */
    private static final double MAX_VOLUME = 1;
    private static final double MIN_VOLUME = 0;
    private static final double VOLUME_CHANGE_UNIT = 0.1;
    /**
     * startForeground and notify share this id, so updateNotification replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFY_ID = 904;
    /**
     * Longest side, in pixels, of the poster drawn in the notification. createResizeBitmap halves
     * the image until its longest side is at most this value.
     */
    private static final int MAX_LONG_LENGTH = 480;

    private GoogleApiClient mApiClient;
    private LocalBroadcastManager mLocalBroadcastManager;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private Bitmap mPoster;

    private VideoMessageChannel mChannel;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Latest status pushed by the RemoteMediaPlayer. It stays null until the first update arrives,
     * and while it is null canOperate returns false.
     */
    private MediaStatus mMediaStatus;

    /**
     * Last status reported by the channel listener. It starts at STOP, so a toggle request that
     * arrives before any report is ignored.
     */
    private VideoMessageChannel.PlayStatus mPlayStatus = VideoMessageChannel.PlayStatus.STOP;

    private IBinder mPlaybackBinder = new PlayBackBinder();

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * mIsShowNotification is true while the service is in the foreground with its notification.
     * mIsStartPolling makes POLLING_STARTED go out once per service instance.
     */
    private boolean mIsShowNotification = false, mIsStartPolling = false;

    private AudioFocusHelper mAudioFocusHelper;
    private WifiManager.WifiLock mWifiLock;
    private VolumeDetector mVolumeDetector;
    private List<CallBacks> mCallBacks;

    private RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * True only when this service paused playback because audio focus was lost without ducking.
     * Regaining focus resumes only in that case, so a pause made by the user stays paused.
     */
    private boolean mIsAutoPaused = false;

    /**
     * Returns null before any instance is created and after the current one is destroyed.
     */
    public static ChromeCastPlayService getInstance() {
        return sInstance;
    }

    /**
     * onPlayStart and onPlayStop follow PLAYING and STOP reports, and onUIUpdate follows every
     * status report. onDeviceDisconnect comes from teardown. onVideoUriChange and onDataChange
     * pass on the channel events of the same names.
     */
    public interface CallBacks {

        void onPlayStart();
        void onPlayStop();
        void onUIUpdate();
        void onDeviceDisconnect();
        void onVideoUriChange();
        void onDataChange();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Without a selected device the service stops at once, and all fields below stay null. The
        // null checks in onDestroy and teardown skip their work for those fields.
        if (DeviceManager.getInstance(this).getSelectedCastDevice() == null) {
            stopSelf();
            return;
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(this, ChromeCastIntentReceiver.class);
        // Routes hardware media-button events to ChromeCastIntentReceiver while the service lives.
        // onDestroy unregisters it.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), mAudioFocusChangeListener);
        // playSetup acquires this lock and relaxResources releases it, so Wi-Fi stays at full
        // power for the Cast session only while media is active.
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "mylock");

        // SET_VOLUME carries an absolute level and UPDATE_VOLUME carries a change to the current
        // level. Both use the "volume" extra. Both receivers are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.SET_VOLUME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.UPDATE_VOLUME"));

        // Some devices get a detector that does nothing. The other detector turns volume key
        // presses into 0.1 steps of the Cast device volume and asks the service whether it
        // currently holds audio focus.
        if (DeviceCustomization.disableVolumeDetector()) {
            mVolumeDetector = new NullVolumeDetector();
        } else {
            mVolumeDetector = new RemoteClientVolumeDetector(this, new RemoteClientVolumeDetector.VolumeControl() {

                @Override
                public void onVolumeUp() {
                    // Reads the current level, which is 0.5 when getVolume cannot reach the
                    // device. For example, 0.5 becomes 0.6, and setVolume keeps the result within
                    // 0 to 1.
                    double volume = getVolume();
                    volume += VOLUME_CHANGE_UNIT;
                    setVolume(volume);
                }
                @Override
                public void onVolumeDown() {
                    double volume = getVolume();
                    volume -= VOLUME_CHANGE_UNIT;
                    setVolume(volume);
                }
                @Override
                public boolean isWithAudioFocus() {
                    return mAudioFocus == AudioFocusHelper.AudioFocus.Focused;
                }

            });
        }
        // Created after the early-return check. addCallBack also creates the list on demand, so
        // registering still works if this line was never reached.
        mCallBacks = new ArrayList<CallBacks>();
        // Connecting comes last because the connection callbacks use the fields set above.
        createDeviceConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, such as a plain start or bind-time start, fall through and do
        // nothing.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_TOGGLE_PLAYBACK:
                    // Toggling acts only from PLAYING or PAUSE. During LOADING or STOP the request
                    // is dropped.
                    if (mPlayStatus == VideoMessageChannel.PlayStatus.PLAYING)
                        pause();
                    else if (mPlayStatus == VideoMessageChannel.PlayStatus.PAUSE)
                        resume();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_PLAY:
                    resume();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
            }
        }
        // If the system kills the service, it is not recreated. A new start or bind is needed to
        // reconnect.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPlaybackBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetVolumeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateVolumeReceiver);
        if (mAudioManager != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        }
        if (mRemoteControlClientCompat != null) {
            RemoteControlHelper
                    .unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        // Passing false disconnects from the device but leaves the receiver application running on
        // it.
        teardown(false);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Null is ignored. Adding the same object twice registers it twice, so it is notified twice
     * for each event.
     */
    public void addCallBack(CallBacks callBack) {
        if (mCallBacks == null) {
            mCallBacks = new ArrayList<CallBacks>();
        }
        if (callBack != null) mCallBacks.add(callBack);
    }
    /**
     * List.remove takes out only the first matching registration.
     */
    public void removeCallBack(CallBacks callBack) {
        if (mCallBacks != null && callBack != null) mCallBacks.remove(callBack);
    }

    /**
     * Matching is case-sensitive: null, "MP4", "HLS" and any other unknown value all map to
     * video/mp4. Only exactly "hls" maps to the HLS MIME type.
     */
    public static String getMimeType(String videoFormat) {
        if (videoFormat == null) {
            return "video/mp4";
        }
        switch (videoFormat) {
            case "mp4":
                return "video/mp4";
            case "webm":
                return "video/webm";
            case "hls":
                return "application/x-mpegURL";
            default:
                return "video/mp4";
        }
    }

    /**
     * offset and duration are in seconds. offset becomes the queue item's start time. duration is
     * multiplied by 1000 for setStreamDuration, so 5400 becomes 5400000 ms. The URIs, position,
     * server address and the ids in "extra" travel to the receiver as custom data.
     */
    public void play(final String videoUri, final String closeUri, String posterUri, String subtitleUri,
            String subtitleSize, String watchstatusUri, String videoFormat, String title, int offset,
            String type, String videoId, String fileId, String date, int duration, String audioId) {
        // Nothing is sent until lunchCastApp has succeeded and created both the player and the
        // channel.
        if (mRemoteMediaPlayer == null || mChannel == null) return;

        try {
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title);

            JSONObject customData = new JSONObject();
            customData.put("video_format", videoFormat);
            customData.put("video_uri", videoUri);
            customData.put("close_uri", closeUri);
            customData.put("poster_uri", posterUri);
            customData.put("watchstatus_uri", watchstatusUri);
            if (subtitleUri != null) customData.put("subtitle_uri", subtitleUri);
            if (subtitleSize != null) customData.put("subtitle_size", subtitleSize);
            customData.put("title", title);
            customData.put("position", offset);
            customData.put("remote_addr", ConnectionManager.getServerAddr());
            customData.put("type", type);
            customData.put("date", date);
            customData.put("duration", duration);

            JSONObject extra = new JSONObject();
            extra.put("video_id", videoId);
            extra.put("file_id", fileId);
            extra.put("audio_id", audioId);
            customData.put("extra", extra);
            // Every new load starts with repeat off on the channel side as well, which matches
            // REPEAT_MODE_REPEAT_OFF in queueLoad below.
            mChannel.setRepeatMode(VideoMessageChannel.RepeatMode.NONE);

            MediaInfo mediaInfo = new MediaInfo.Builder(videoUri)
                    .setContentType(getMimeType(videoFormat))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .setStreamDuration(duration * 1000)
                    .setCustomData(customData)
                    .build();
            MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo)
                    .setStartTime(offset)
                    .build();
            MediaQueueItem[] discreteQueueItems = { mediaQueueItem };

            try {
                // Loads a queue of one item starting at index 0. A failed result is only logged.
                // The resulting state reaches the service later through the channel's status
                // reports.
                mRemoteMediaPlayer.queueLoad(mApiClient, discreteQueueItems, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF,
                        null).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Log.e(TAG, "Failed to play video.");
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Log.e(TAG, "Problem occurred with media during loading", e);
            } catch (Exception e) {
                Log.e(TAG, "Problem opening media during loading", e);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create object to play an uri", e);
        }
        // Runs after the load attempt even when building or sending the request threw.
        playSetup();
    }

    /**
     * False before the player exists, before the first media status arrives, and while the
     * receiver is buffering. Transport commands made in those states are dropped, not queued.
     */
    public boolean canOperate() {
        return mRemoteMediaPlayer != null && mMediaStatus != null && mMediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * Unlike resume, this also requires the channel to know a video URI.
     */
    public void play() {
        if (!canOperate()) return;
        if (getVideoUri() != null) {
            mRemoteMediaPlayer.play(mApiClient);
        }
    }

    public void pause() {
        if (!canOperate()) return;
        mRemoteMediaPlayer.pause(mApiClient);
    }

    public void resume() {
        if (!canOperate()) return;
        mRemoteMediaPlayer.play(mApiClient);
    }

    public void stop() {
        if (!canOperate()) return;
        mRemoteMediaPlayer.stop(mApiClient);
    }

    /**
     * The player expects milliseconds, so seek(90) sends 90000.
     */
    public void seek(int seconds) {
        if (!canOperate()) return;
        mRemoteMediaPlayer.seek(mApiClient, seconds * 1000);
    }

    /**
     * Sets repeat in both places: the channel's own mode, and the Cast queue's mode as SINGLE or
     * OFF.
     */
    public void repeat(boolean on) {
        if (!canOperate()) return;
        if (mChannel != null) mChannel.setRepeatMode(on);
        mRemoteMediaPlayer.queueSetRepeatMode(mApiClient, on ? MediaStatus.REPEAT_MODE_REPEAT_SINGLE : MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
    }

    /**
     * Subtitle commands go straight to the channel and do not need canOperate, so they also work
     * while the receiver is buffering.
     */
    public void subtitle_sync(double seconds) {
        if (mChannel == null) return;
        mChannel.subtitle_sync(seconds);
    }

    public void subtitle_uri(String subtitleUri) {
        if (mChannel == null) return;
        mChannel.subtitle_uri(subtitleUri);
    }

    public void subtitle_size(String subtitleSize) {
        if (mChannel == null) return;
        mChannel.subtitle_size(subtitleSize);
    }

    public Bitmap getPoster() {
        return mPoster;
    }

    /**
     * Without a channel, the getters return null for URIs and file or audio ids, "" for title and
     * video id, 0 for numbers, and STOP or NONE for the enums.
     */
    public String getVideoUri() {
        if (mChannel == null) return null;
        return mChannel.getVideoUri();
    }

    public String getPosterUri() {
        if (mChannel == null) return null;
        return mChannel.getPosterUri();
    }

    public String getCloseUri() {
        if (mChannel == null) return null;
        return mChannel.getCloseUri();
    }

    public String getSubtitleUri() {
        if (mChannel == null) return null;
        return mChannel.getSubtitleUri();
    }

    public String getSubtitleSize() {
        if (mChannel == null) return null;
        return mChannel.getSubtitleSize();
    }

    public String getVideoTitle() {
        if (mChannel == null) return "";
        return mChannel.getVideoTitle();
    }

    public String getVideoId() {
        if (mChannel == null) return "";
        return mChannel.getVideoId();
    }

    public String getFileId() {
        if (mChannel == null) return null;
        return mChannel.getFileId();
    }

    public String getAudioId() {
        if (mChannel == null) return null;
        return mChannel.getAudioId();
    }

    /**
     * Reports STOP once the channel is gone, even if mPlayStatus still holds an older value.
     */
    public VideoMessageChannel.PlayStatus getPlayStatus() {
        if (mChannel == null) return VideoMessageChannel.PlayStatus.STOP;
        return mPlayStatus;
    }

    public VideoMessageChannel.RepeatMode getRepeatMode() {
        if (mChannel == null) return VideoMessageChannel.RepeatMode.NONE;
        return mChannel.getRepeat();
    }

    public int getPlayPosition() {
        if (mChannel == null) return 0;
        return mChannel.getPlayPosition();
    }

    public int getDuration() {
        if (mChannel == null) return 0;
        return mChannel.getDuration();
    }

    public double getSubtitleOffset() {
        if (mChannel == null) return 0;
        return mChannel.getSubtitleOffset();
    }

    public boolean getSeekable() {
        return (mChannel != null && mChannel.seekable());
    }

    /**
     * Falls back to 0.5 when there is no client or the Cast call throws IllegalStateException.
     */
    public double getVolume() {
        try {
            if (mApiClient != null) return Cast.CastApi.getVolume(mApiClient);
        } catch (IllegalStateException e) {
            Log.e(TAG, "unable to get volume", e);
        }
        return 0.5;
    }

    /**
     * Clamps to 0 to 1 before sending. Any failure, including having no client, is logged and the
     * volume is left as it was.
     */
    public void setVolume(double volume) {
        if (volume > MAX_VOLUME) volume = MAX_VOLUME;
        try {
            if (volume < MIN_VOLUME) volume = MIN_VOLUME;
            Cast.CastApi.setVolume(mApiClient, volume);
        } catch (Exception e) {
            Log.e(TAG, "unable to set volume", e);
        }
    }

    /**
     * Asks the server, through ConnectionManager, to close the stream at the channel's close URI.
     */
    public void closeStream() {
        if (mChannel != null) {
            ConnectionManager.closeStream(mChannel.getCloseUri());
        }
    }

    /**
     * Compares the requested type and video id, and the current server address, with what the
     * channel reports, ignoring case. On a match while not stopped, it opens the control page and
     * returns true. Otherwise it returns false, and the caller can start a new playback.
     */
    public boolean checkAndStartControllPage(String type, String videoId) {
        String ip = ConnectionManager.getServerAddr();
        if (type.equalsIgnoreCase(mChannel.getVideoType())
                && videoId.equalsIgnoreCase(mChannel.getVideoId())
                && ip.equalsIgnoreCase(mChannel.getRemoteAddr())
                && mPlayStatus != VideoMessageChannel.PlayStatus.STOP) {
            showChromecastControlPage();
            return true;
        }
        return false;
    }

    /**
     * A service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start the
     * activity.
     */
    public void showChromecastControlPage() {
        Intent intent = getPlayerIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs after each load and each video URI change. It takes audio focus, registers the
     * RemoteControlClient on first use, marks it playing, fetches the poster, pushes metadata,
     * starts volume detection and holds the Wi-Fi lock.
     */
    private void playSetup() {
        tryToGetAudioFocus();
        if (mRemoteControlClientCompat == null) {
            // The media-button PendingIntent targets the same receiver that was registered in
            // onCreate.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(this, 0, intent, 0)
            );
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP
        );
        downloadPoster();
        updateMetaData();
        mVolumeDetector.startDetect();
        acquireWifiLock();
    }

    /**
     * editMetadata(true) clears older fields before the title and a single-space album are set.
     * The poster is passed as an immutable copy, so the client gets its own bitmap.
     */
    private void updateMetaData() {
        if (mRemoteControlClientCompat != null && mChannel != null) {
            RemoteControlClientCompat.MetadataEditorCompat editor
                = mRemoteControlClientCompat.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mChannel.getVideoTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, " ");
            if (mPoster != null && !mPoster.isRecycled()) {
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mPoster.copy(mPoster.getConfig(), false));
            }
            editor.apply();
        }
    }

    /**
     * Resumes only when the status is PAUSE and that pause came from losing focus, then clears the
     * flag so the resume happens once.
     */
    private void onGainedAudioFocus() {
        Log.e(TAG, "dsvideo gained audio focus.");
        mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
        mVolumeDetector.startDetect();
        if (mPlayStatus != VideoMessageChannel.PlayStatus.PLAYING
                && mPlayStatus == VideoMessageChannel.PlayStatus.PAUSE && mIsAutoPaused) {
            resume();
            mIsAutoPaused = false;
        }
    }

    /**
     * A loss that allows ducking leaves playback running. A loss without ducking pauses only if
     * playing. The flag is cleared first so an earlier auto-pause does not survive a loss where
     * nothing was paused.
     */
    private void onLostAudioFocus(boolean canDuck) {
        Log.e(TAG, "dsvideo lost audio focus" + (canDuck ? "can duck" : "no duck"));
        mAudioFocus = canDuck ? AudioFocusHelper.AudioFocus.NoFocusCanDuck : AudioFocusHelper.AudioFocus.NoFocusNoDuck;
        mVolumeDetector.stopDetect();
        mIsAutoPaused = false;
        if (mPlayStatus == VideoMessageChannel.PlayStatus.PLAYING && !canDuck) {
            pause();
            mIsAutoPaused = true;
        }
    }

    /**
     * Starts as not focused. tryToGetAudioFocus, giveUpAudioFocus and the focus listener update
     * it.
     */
    private AudioFocusHelper.AudioFocus mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;

    /**
     * Requests focus only when it is not already held. If the request is refused, the state stays
     * unfocused.
     */
    private void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocusHelper.AudioFocus.Focused && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
        }
    }

    /**
     * Abandons focus only when it is held. If abandoning fails, the state stays Focused.
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocusHelper.AudioFocus.Focused && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Used for both STOP and teardown. It drops focus, volume detection, the foreground
     * notification and the Wi-Fi lock, but leaves the RemoteControlClient registered.
     */
    private void relaxResources() {
        giveUpAudioFocus();
        if (mVolumeDetector != null) {
            mVolumeDetector.stopDetect();
        }
        dismissNotificationIfNeed();
        releaseWifiLock();
    }

    private void acquireWifiLock() {
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * The client is built with the Cast listener and the connection callbacks, and connect()
     * returns at once. onConnected then calls lunchCastApp, and onConnectionFailed calls
     * teardown(true).
     */
    private void createDeviceConnection() {
        CastDevice selectedDevice = DeviceManager.getInstance(this).getSelectedCastDevice();
        if (selectedDevice == null) {
            stopSelf();
            return;
        }
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                .builder(selectedDevice, mCastClientListener);
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

        mApiClient.connect();
    }

    /**
     * Set to true when a launch succeeds, and reset in teardown after the channel callbacks are
     * removed. Because it starts as true, a teardown on a connected client also does that cleanup
     * before any launch has reported back.
     */
    private boolean mApplicationStarted = true;

    /**
     * With relaunch false, an instance of the receiver app that is already running is joined
     * instead of restarted. On success the channel is created and registered, then the media
     * player, then a status request and identify. On failure teardown(true) runs.
     */
    private void lunchCastApp() {
        try {
            Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                    .setResultCallback(
                            new ResultCallback<Cast.ApplicationConnectionResult>() {
                                @Override
                                public void onResult(Cast.ApplicationConnectionResult result) {
                                    Status status = result.getStatus();
                                    if (status.isSuccess()) {
                                        mApplicationStarted = true;
                                        String id = Installation.id(getApplicationContext());
                                        // The channel is built with this installation's id and the
                                        // authenticator, which answers the receiver's seed
                                        // request.
                                        mChannel = new VideoMessageChannel(mApiClient, id,
                                                mAuthenticator);
                                        try {
                                            // Messages in the channel's namespace are delivered to
                                            // mChannel from here on.
                                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                                                    mChannel.getNamespace(), mChannel);
                                        } catch (IOException e) {
                                            Log.e(TAG, "Exception while creating channel", e);
                                        }

                                        mRemoteMediaPlayer = new RemoteMediaPlayer();
                                        mRemoteMediaPlayer.setOnStatusUpdatedListener(
                                                new RemoteMediaPlayer.OnStatusUpdatedListener() {

                                                    @Override
                                                    public void onStatusUpdated() {
                                                        // Keeps mMediaStatus current, and canOperate depends
                                                        // on it.
                                                        mMediaStatus = mRemoteMediaPlayer.getMediaStatus();
                                                    }
                                                });

                                        mRemoteMediaPlayer.setOnMetadataUpdatedListener(
                                                new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                                                    @Override
                                                    public void onMetadataUpdated() {
                                                    }
                                                });
                                        try {
                                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                                                    mRemoteMediaPlayer.getNamespace(),
                                                    mRemoteMediaPlayer);
                                        } catch (IOException e) {
                                            Log.e(TAG, "Exception while creating media channel", e);
                                        }

                                        // Asks for an initial status so canOperate can turn true
                                        // without waiting for the receiver to push one. The reply
                                        // arrives through the status listener above.
                                        mRemoteMediaPlayer.requestStatus(mApiClient)
                                                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                    @Override
                                                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                                        if (!result.getStatus().isSuccess()) {
                                                            Log.e(TAG, "Failed to request status.");
                                                        }
                                                    }
                                                });

                                        // Identifies with the OS release and this package's
                                        // versionCode, or 0 if the lookup fails, and with no seed.
                                        // onGetSeed later repeats this with the hashed seed.
                                        String version = android.os.Build.VERSION.RELEASE;
                                        int clientVersion = 0;
                                        try {
                                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                            clientVersion = pInfo.versionCode;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        // The listener is set before identify, so the first status
                                        // reports are not missed.
                                        mChannel.setListener(mChannelListener);
                                        mChannel.identify(version, clientVersion, null);
                                    } else {
                                        teardown(true);
                                    }
                                }
                            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch application", e);
        }
    }

    /**
     * teardown(true) comes from launch and connection failures, teardown(false) from onDestroy and
     * application disconnect. It removes the channel callbacks, disconnects and drops the client,
     * then releases local resources, marks the RemoteControlClient stopped, notifies every
     * callback and stops the service.
     */
    private void teardown(boolean stopApplication) {
        Log.d(TAG, "teardown");
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    try {
                        if (stopApplication) {
                            Cast.CastApi.stopApplication(mApiClient);
                        }
                        if (mChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(mApiClient,
                                    mChannel.getNamespace());
                            mChannel = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing application", e);
                    }
                    mApplicationStarted = false;
                }
            }
            // The client is disconnected and dropped whether or not an application was started on
            // it.
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        }
        // Runs even when there was no client, so the DeviceManager selection is always released.
        DeviceManager.getInstance(this).disconnectCastDevice();
        relaxResources();
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
        if (mVolumeDetector != null) {
            mVolumeDetector.stopDetect();
        }
        // Each registered callback gets onDeviceDisconnect on every teardown, including the one
        // made from onDestroy.
        if (mCallBacks != null) {
            for (CallBacks callBack : mCallBacks) {
                callBack.onDeviceDisconnect();
            }
        }
        stopSelf();
    }

    private void updateUI() {
        if (mCallBacks != null) {
            for (CallBacks callBack : mCallBacks) {
                callBack.onUIUpdate();
            }
        }
    }

    /**
     * The first call promotes the service to the foreground with a fresh notification. Later calls
     * do nothing, and updateNotification handles changes.
     */
    private void showNotificationIfNeed() {
        if (mIsShowNotification) {
            return;
        }
        showNotification();
        mIsShowNotification = true;
    }

    /**
     * stopForeground(true) also removes the notification, so STOP and teardown clear it.
     */
    private void dismissNotificationIfNeed() {
        if (!mIsShowNotification) return;
        stopForeground(true);
        mIsShowNotification = false;
    }

    private void showNotification() {
        startForeground(NOTIFY_ID, createNotification());
    }

    /**
     * Does nothing before the service is in the foreground, so a poster finishing download early
     * cannot post a notification on its own.
     */
    private void updateNotification() {
        if (!mIsShowNotification) return;
        mNotificationManager.notify(NOTIFY_ID, createNotification());
    }

    /**
     * Starts a poster download if none is cached; the bitmap arrives later and triggers
     * updateNotification. Tapping the notification opens the control page.
     */
    private Notification createNotification() {
        downloadPoster();
        Intent intent = getPlayerIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // One builder is reused across updates, so each build replaces the previous content.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this);
        }
        RemoteViews remoteView = getRemoteView();
        mNotificationBuilder.setSmallIcon(R.drawable.ic_cast_dark_off)
                .setContentTitle(mChannel.getVideoTitle())
                .setContentText(mChannel.getVideoTitle())
                .setContentIntent(pendingIntent)
                .setContent(remoteView)
                .setOngoing(true);

        Notification notification = mNotificationBuilder.build();
        // The custom layout is also assigned directly to contentView, as well as through
        // setContent.
        notification.contentView = remoteView;
        return notification;
    }

    /**
     * Downloads only when there is no usable poster. mPoster is cleared on STOP and on a video URI
     * change, so the next playback fetches its own. With a null poster URI nothing is requested.
     */
    private void downloadPoster() {
        if (mPoster == null || mPoster.isRecycled()) {
            String posterUri = mChannel.getPosterUri();
            if (posterUri == null) return;
            Glide.with(this)
                    .load(posterUri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (resource != null && !resource.isRecycled()) {
                                mPoster = resource;
                            } else {
                                mPoster = null;
                            }
                            // Once the bitmap arrives, the notification (if shown) and the
                            // lock-screen artwork are refreshed.
                            updateNotification();
                            updateMetaData();
                        }
                    });
        }
    }

    /**
     * Halves width and height together, with integer division, until the longer side is at most
     * 480. For example, 1000x750 becomes 500x375 and then 250x187.
     */
    private Bitmap createResizeBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int current = (source.getHeight() > source.getWidth() ? source.getHeight() : source.getWidth());
        while (current > MAX_LONG_LENGTH) {
            current /= 2;
            width /= 2;
            height /= 2;
        }
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    /**
     * Both service PendingIntents use request code 0 but different actions, so they stay separate,
     * and FLAG_UPDATE_CURRENT only refreshes their extras.
     */
    private RemoteViews getRemoteView() {
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, getPlayPauseIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, getStopIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.playPauseView, pausePendingIntent);
        remoteView.setOnClickPendingIntent(R.id.removeView, stopPendingIntent);
        remoteView.setTextViewText(R.id.titleView, mChannel.getVideoTitle());
        if (mPoster != null && !mPoster.isRecycled()) {
            remoteView.setImageViewBitmap(R.id.iconView, createResizeBitmap(mPoster));
        }
        // PLAYING shows a pause icon, PAUSE shows a play icon, and LOADING hides the button behind
        // the loading view. STOP leaves the layout as it is.
        if (mPlayStatus == VideoMessageChannel.PlayStatus.PLAYING) {
            remoteView.setViewVisibility(R.id.playPauseView, View.VISIBLE);
            remoteView.setViewVisibility(R.id.loadingView, View.GONE);
            remoteView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_pause_sm_dark);
        } else if (mPlayStatus == VideoMessageChannel.PlayStatus.PAUSE) {
            remoteView.setViewVisibility(R.id.playPauseView, View.VISIBLE);
            remoteView.setViewVisibility(R.id.loadingView, View.GONE);
            remoteView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_play_sm_dark);
        } else if (mPlayStatus == VideoMessageChannel.PlayStatus.LOADING) {
            remoteView.setViewVisibility(R.id.playPauseView, View.GONE);
            remoteView.setViewVisibility(R.id.loadingView, View.VISIBLE);
        }

        return remoteView;
    }

    /**
     * Always sends position 0, together with the channel's title, poster URI and type.
     */
    public Intent getPlayerIntent() {
        Intent intent = new Intent(this, ChromeCastControlActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("video_title", mChannel.getVideoTitle());
        intent.putExtra("poster_uri", mChannel.getPosterUri());
        intent.putExtra("type", mChannel.getVideoType());
        return intent;
    }

    /**
     * Targets this service, so a tap comes back through onStartCommand as a toggle.
     */
    private Intent getPlayPauseIntent() {
        Intent pauseIntent = new Intent(this, ChromeCastPlayService.class);
        pauseIntent.setAction(ACTION_TOGGLE_PLAYBACK);
        return pauseIntent;
    }

    private Intent getStopIntent() {
        Intent removeIntent = new Intent(this, ChromeCastPlayService.class);
        removeIntent.setAction(ACTION_STOP);
        return removeIntent;
    }

    /**
     * onGetSeed answers the receiver's seed with its MD5 hash, along with the same OS release and
     * versionCode that lunchCastApp sends.
     */
    private VideoMessageChannel.Authenticator mAuthenticator = new VideoMessageChannel.Authenticator() {

        @Override
        public void onInitialize() { }

        @Override
        public void onGetSeed(String seed) {
            String version = android.os.Build.VERSION.RELEASE;
            int clientVersion = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                clientVersion = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String md5seed;
            md5seed = HashUtils.getMD5Hash(seed);
            mChannel.identify(version, clientVersion, md5seed);
        }
    };

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();

    /**
     * After connecting, the app is launched. If the client was dropped in the meantime, a new
     * connection is built instead. A suspension is only logged.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            if (mApiClient == null) {
                createDeviceConnection();
            } else {
                lunchCastApp();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended cause: " + cause);
        }
    }

    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

    /**
     * Any connection failure ends the session and also asks the device to stop the receiver app.
     */
    private class ConnectionFailedListener
            implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, "onConnectionFailed");
            teardown(true);
        }
    }

    private Cast.Listener mCastClientListener = new CastListener();

    /**
     * A disconnect of the receiver application ends the session without stopping the app. Status
     * and volume changes only log or do nothing.
     */
    private class CastListener extends Cast.Listener {

        @Override
        public void onApplicationStatusChanged() {
            Log.e(TAG, "onApplicationStatusChanged");
        }

        @Override
        public void onVolumeChanged() {
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.e(TAG, "onApplicationDisconnected: " + errorCode);
            teardown(false);
        }
    }

    private VideoMessageChannel.Listener mChannelListener = new ChannelListener();

    /**
     * Turns channel status reports into notification, lock-screen, audio-focus and callback
     * changes, then notifies listeners of every report.
     */
    private class ChannelListener implements VideoMessageChannel.Listener {

        @Override
        public void onStatusUpdate(final VideoMessageChannel.PlayStatus status) {
            // The previous status is kept so the notification is rebuilt only when the status
            // actually changes.
            VideoMessageChannel.PlayStatus origin = mPlayStatus;
            mPlayStatus = status;
            switch (status) {
                case PLAYING:
                    showNotificationIfNeed();
                    if (mPlayStatus != origin) updateNotification();
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                    // PLAYING takes focus again, because focus may have been given up after an
                    // earlier STOP.
                    tryToGetAudioFocus();
                    mVolumeDetector.startDetect();
                    if (mCallBacks != null) {
                        for (CallBacks callBack : mCallBacks) {
                            callBack.onPlayStart();
                        }
                    }
                    break;
                case PAUSE:
                    showNotificationIfNeed();
                    if (mPlayStatus != origin) updateNotification();
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                    mVolumeDetector.startDetect();
                    break;
                case STOP:
                    // Clearing the poster makes the next playback download the poster of its own
                    // video.
                    mPoster = null;
                    // Drops the notification, focus, volume detection and Wi-Fi lock, but keeps
                    // the Cast connection for the next load.
                    relaxResources();
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    }
                    if (mCallBacks != null) {
                        for (CallBacks callBack : mCallBacks) {
                            callBack.onPlayStop();
                        }
                    }
                    break;
                // Marks the RemoteControlClient as buffering, and the rebuilt notification shows
                // the loading view.
                case LOADING:
                    showNotificationIfNeed();
                    if (mPlayStatus != origin) updateNotification();
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                    }
                    break;
            }

            // POLLING_STARTED is sent on the first status report of this instance only.
            // STATUS_UPDATE is sent on every report.
            if (!mIsStartPolling) {
                mIsStartPolling = true;
                mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.POLLING_STARTED"));
            }
            updateUI();
            mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.STATUS_UPDATE"));
        }

        /**
         * A new video URI from the channel reruns playSetup, so focus, lock-screen data, the
         * poster and the Wi-Fi lock follow the new video.
         */
        @Override
        public void onVideoUriChange(String videoUri) {
            mPoster = null;
            playSetup();
            if (mCallBacks != null) {
                for (CallBacks callBack : mCallBacks) {
                    callBack.onVideoUriChange();
                }
            }
        }

        @Override
        public void onDataChange() {
            if (mCallBacks != null) {
                for (CallBacks callBack : mCallBacks) {
                    callBack.onDataChange();
                }
            }
        }
    }

    /**
     * Bound clients call getService to reach this instance directly. getService has package
     * access.
     */
    public class PlayBackBinder extends Binder {
        ChromeCastPlayService getService() {
            return ChromeCastPlayService.this;
        }
    }

    // volume

    private BroadcastReceiver mSetVolumeReceiver = new SetVolumeReceiver();
    /**
     * Registered and unregistered on the local broadcast manager in onCreate and onDestroy.
     */
    private BroadcastReceiver mUpdateVolumeReceiver = new UpdateVolumeReceiver();

    private class SetVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.0, which sets the volume to 0. Out-of-range values are
            // clamped, for example 1.3 becomes 1.
            double volume = intent.getDoubleExtra("volume", 0.0);
            if (volume > MAX_VOLUME) volume = MAX_VOLUME;
            if (volume < MIN_VOLUME) volume = MIN_VOLUME;
            setVolume(volume);
        }

    }

    private class UpdateVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a change to the current level. For example, 0.7 plus 0.5 gives 1.2,
            // clamped to 1. A missing extra adds 0 and sets the current level again.
            double difference = intent.getDoubleExtra("volume", 0.0);
            double volume = getVolume();
            volume += difference;
            if (volume > MAX_VOLUME) volume = MAX_VOLUME;
            if (volume < MIN_VOLUME) volume = MIN_VOLUME;
            setVolume(volume);
        }

    }

    // audio control

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioFocusChangeListener();

    /**
     * GAIN marks the service focused and may resume an auto-paused video. LOSS and LOSS_TRANSIENT
     * pause without ducking. LOSS_TRANSIENT_CAN_DUCK keeps playing. Other values are ignored.
     */
    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = AudioFocusHelper.AudioFocus.Focused;
                    onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusNoDuck;
                    onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mAudioFocus = AudioFocusHelper.AudioFocus.NoFocusCanDuck;
                    onLostAudioFocus(true);
                    break;
            }
        }

    }
}
