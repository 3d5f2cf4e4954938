/*
 * Runs a background Android service that connects to the selected cast device through the Google
 * Play services Cast API, launches a receiver application on it, and drives remote video playback.
 * onCreate builds a GoogleApiClient, and once it connects, lunchCastApp wires a custom
 * VideoMessageChannel (status, metadata, authentication) and a RemoteMediaPlayer (load, play,
 * pause, seek, repeat) to that connection. Status updates from the channel drive the foreground
 * notification, the lock-screen RemoteControlClient, audio focus, the Wi-Fi lock and the volume
 * detector, and are passed on to registered CallBacks and local broadcasts. Clients reach the
 * service by binding or through getInstance. teardown undoes the connection and stops the service.
 */
package com.zalvono.dsvideo.chromecast;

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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zalvono.dsvideo.AudioFocusHelper;
import com.zalvono.dsvideo.AudioFocusHelper.AudioFocus;
import com.zalvono.dsvideo.DeviceManager;
import com.zalvono.dsvideo.NullVolumeDetector;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.RemoteClientVolumeDetector;
import com.zalvono.dsvideo.RemoteControlClientCompat;
import com.zalvono.dsvideo.RemoteControlHelper;
import com.zalvono.dsvideo.VideoMessageChannel;
import com.zalvono.dsvideo.VideoMessageChannel.PlayStatus;
import com.zalvono.dsvideo.VolumeDetector;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DeviceCustomization;
import com.zalvono.lib.util.Installation;
import com.zalvono.sylib.util.HashUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCastPlayService extends Service {

    private static final String TAG = ChromeCastPlayService.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL_ID = ChromeCastPlayService.class.getSimpleName();
    private static final int NOTIFY_ID = 904;

    /**
     * Upper bound in pixels for the longer side of the poster placed in the notification;
     * createResizeBitmap halves the image until its long side is at or below this value.
     */
    private static final int MAX_LONG_LENGTH = 480;

    /**
     * The Cast API expresses device volume on a 0.0 to 1.0 scale; these bounds clamp every
     * requested value, and each hardware volume key press moves it by VOLUME_CHANGE_UNIT, so 0.5
     * becomes 0.6 or 0.4.
     */
    private static final double MAX_VOLUME = 1.0;
    private static final double MIN_VOLUME = 0.0;
    private static final double VOLUME_CHANGE_UNIT = 0.1;

    private AudioFocusHelper mAudioFocusHelper;
    private ComponentName mMediaButtonReceiverComponent;
    private AudioManager mAudioManager;
    private RemoteControlClientCompat mRemoteControlClientCompat;
    private WifiManager.WifiLock mWifiLock;

    private GoogleApiClient mApiClient;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Latest snapshot from the RemoteMediaPlayer status listener; it stays null until the first
     * status arrives, and canOperate stays false until then.
     */
    private MediaStatus mMediaStatus;
    /**
     * Created only after the receiver app launches and set back to null by teardown; most getters
     * return defaults while it is null.
     */
    private VideoMessageChannel mChannel;

    /**
     * These actions arrive through onStartCommand; the notification's play/pause and remove
     * buttons send TOGGLE_PLAYBACK and STOP.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.zalvono.dsvideo.cast.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP = "com.zalvono.dsvideo.action.cast.STOP";
    public static final String ACTION_PAUSE = "com.zalvono.dsvideo.action.cast.PAUSE";
    public static final String ACTION_PLAY = "com.zalvono.dsvideo.action.cast.PLAY";
    public static final String ACTION_REWIND = "com.zalvono.dsvideo.action.cast.REWIND";
    public static final String ACTION_SKIP = "com.zalvono.dsvideo.action.cast.SKIP";

    /**
     * Registered through addCallBack; each event is delivered to every listener in the order they
     * were added.
     */
    public interface CallBacks {
        void onVideoUriChange();

        void onDataChange();

        void onDeviceDisconnect();

        void onUIUpdate();

        void onPlayStart();

        void onPlayStop();
    }

    private Bitmap mPoster;
    /**
     * Only ChannelListener.onStatusUpdate changes this, so it starts at STOP until the receiver
     * reports a status.
     */
    private VideoMessageChannel.PlayStatus mPlayStatus = VideoMessageChannel.PlayStatus.STOP;
    private final IBinder mPlaybackBinder = new PlayBackBinder();

    /**
     * True while startForeground has been called and not undone; it keeps the show and dismiss
     * steps from repeating and tells updateNotification whether there is anything to refresh.
     */
    private boolean mIsShowNotification = false;
    /**
     * Ensures the POLLING_STARTED broadcast is sent only once per service instance, on the first
     * status update.
     */
    private boolean mIsStartPolling = false;
    /**
     * Set only when a focus loss paused playback, so that regaining focus resumes playback this
     * service paused itself and never playback the user paused.
     */
    private boolean mIsAutoPaused = false;
    private LocalBroadcastManager mLocalBroadcastManager;
    private List<CallBacks> mCallBacks;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Holds the most recently created instance; onDestroy clears it only if it still points to the
     * service being destroyed.
     */
    private static ChromeCastPlayService sInstance;

    /**
     * teardown reads this to decide whether to stop the receiver app and remove the channel
     * callbacks, and clears it once that is done on a connected client.
     */
    private boolean mApplicationStarted = true;

    /**
     * Listeners are kept in final fields so the same objects are registered at setup and
     * unregistered in onDestroy.
     */
    private final VideoMessageChannel.Authenticator mAuthenticator = new Authenticator();
    private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
    private final GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();
    private final Cast.Listener mCastClientListener = new CastListener();
    private final VideoMessageChannel.Listener mChannelListener = new ChannelListener();
    private final BroadcastReceiver mSetVolumeReceiver = new SetVolumeReceiver();
    private final BroadcastReceiver mUpdateVolumeReceiver = new UpdateVolumeReceiver();
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioFocusChangeListener();
    /**
     * Every focus path writes this field, and the volume detector's isWithAudioFocus reads it; it
     * starts without focus until a request succeeds.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private VolumeDetector mVolumeDetector;

    /**
     * May return an instance whose onCreate exited early because no device was selected; in that
     * case mCallBacks is null, and addCallBack creates the list itself.
     */
    public static ChromeCastPlayService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the early exit below, so getInstance can return a service that is already
        // stopping. onDestroy clears it.
        sInstance = this;
        // Without a selected device there is nothing to connect to, so the service stops before
        // registering receivers or creating any resources; onDestroy and teardown check the
        // nullable fields for this case.
        DeviceManager deviceManager = DeviceManager.getInstance(ChromeCastPlayService.this);

        // do not need to go on
        if (deviceManager.getSelectedCastDevice() == null) {
            stopSelf();
            return;
        }


        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // setup notification
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Registers the channel that createNotification's builder posts to; calling this again
        // with the same ID on a later start does not add a second channel.
        String name = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(chan);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Media button events go to ChromeCastIntentReceiver; playSetup builds its PendingIntent
        // against this same component.
        mMediaButtonReceiverComponent = new ComponentName(this, ChromeCastIntentReceiver.class);
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        // The helper is given this service's listener, so focus changes reach
        // AudioFocusChangeListener below.
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
                mAudioFocusChangeListener);
        // The lock is created unheld; playSetup acquires it and relaxResources releases it, which
        // keeps Wi-Fi active while the phone controls remote playback.
        mWifiLock =
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // SET_VOLUME carries an absolute "volume" extra and UPDATE_VOLUME carries a change to add;
        // both end in setVolume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.SET_VOLUME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateVolumeReceiver,
                new IntentFilter("com.zalvono.dsvideo.UPDATE_VOLUME"));

        // Some devices get a detector that does nothing; otherwise hardware volume keys are turned
        // into cast volume steps, and isWithAudioFocus tells the detector whether this service
        // currently holds focus.
        if (DeviceCustomization.disableVolumeDetector()) {
            mVolumeDetector = new NullVolumeDetector();
        } else {
            mVolumeDetector = new RemoteClientVolumeDetector(this, new RemoteClientVolumeDetector.VolumeControl() {
                @Override
                public void onVolumeUp() {
                    // Example: at 0.95, pressing up requests 1.05, which setVolume clamps to 1.0.
                    double currentVolume = getVolume();
                    double newVolume = currentVolume + VOLUME_CHANGE_UNIT;
                    setVolume(newVolume);
                }

                @Override
                public void onVolumeDown() {
                    double currentVolume = getVolume();
                    double newVolume = currentVolume - VOLUME_CHANGE_UNIT;
                    setVolume(newVolume);
                }

                @Override
                public boolean isWithAudioFocus() {
                    return mAudioFocus == AudioFocus.Focused;
                }
            });
        }
        // create the callback list
        mCallBacks = new ArrayList<>();
        createDeviceConnection();
    }

    /**
     * TOGGLE_PLAYBACK only switches between PLAYING and PAUSE and does nothing while the status is
     * STOP or LOADING; actions not listed here are ignored, and every command still goes through
     * canOperate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch(intent.getAction()) {
                case ACTION_PLAY:
                    resume();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_TOGGLE_PLAYBACK:
                    if (mPlayStatus == VideoMessageChannel.PlayStatus.PLAYING) {
                        pause();
                    } else if (mPlayStatus == VideoMessageChannel.PlayStatus.PAUSE) {
                        resume();
                    }
                    break;
                case ACTION_STOP:
                    stop();
                    break;
            }
        }

        // Not sticky, so if the system kills the service it is not recreated unless new start
        // intents are pending.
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

    /**
     * teardown(false) leaves the receiver app running on the device, because stopApplication is
     * called only when teardown gets true.
     */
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

        teardown(false);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Null is ignored, but the same listener can be added twice and will then receive every event
     * twice.
     */
    public void addCallBack(CallBacks callBack) {
        if (mCallBacks == null) {
            mCallBacks = new ArrayList<>();
        }

        if (callBack != null) {
            mCallBacks.add(callBack);
        }
    }

    /**
     * Removes only the first matching entry.
     */
    public void removeCallBack(CallBacks callBack) {
        if (mCallBacks != null && callBack != null) {
            mCallBacks.remove(callBack);
        }
    }

    /**
     * Maps the item's format string to a content type for the receiver; "hls" gives
     * "application/x-mpegURL", and null or any unknown format falls back to "video/mp4".
     */
    public static String getMimeType(String format) {
        if (format == null) {
            return "video/mp4";
        }

        switch (format) {
            case "hls":
                return "application/x-mpegURL";
            case "webm":
                return "video/webm";
            default:
                return "video/mp4";
        }
    }

    /**
     * Does nothing until lunchCastApp has created the player and channel. Otherwise it packs the
     * URIs, subtitle settings, resume position, server address and ids into custom JSON, attaches
     * them to a single-item queue, and loads that queue on the receiver.
     */
    public void play(final ChromeCastStreamingUri uri, final ChromeCastStreamingItem item, VideoMessageChannel.RepeatMode repeatMode) {
        if (mRemoteMediaPlayer == null || mChannel == null) {
            return;
        }

        try {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, item.getVideoTitle());

            JSONObject jsonObj = new JSONObject();

            jsonObj.put(ChromeCastStreamingItem.KEY_VIDEO_FORMAT, item.getVideoFormat());
            jsonObj.put("video_uri", uri.getVideoUri());
            jsonObj.put("close_uri", uri.getCloseUri());
            jsonObj.put("poster_uri", uri.getPosterUri());
            jsonObj.put("watchstatus_uri",
                    uri.getWatchStatusUri());

            // Subtitle keys are written only when present, so the receiver finds no key at all
            // when there is no subtitle.
            if (uri.getSubtitleUri() != null) {
                jsonObj.put("subtitle_uri",
                        uri.getSubtitleUri());
            }

            if (item.getSubtitleSize() != null) {
                jsonObj.put(ChromeCastStreamingItem.KEY_SUBTITLE_SIZE,
                        item.getSubtitleSize());
            }

            jsonObj.put(ChromeCastStreamingItem.KEY_TITLE,
                    item.getVideoTitle());
            jsonObj.put(ChromeCastStreamingItem.KEY_POSITION,
                    item.getResumePosition());
            jsonObj.put(ChromeCastStreamingItem.KEY_REMOTE_ADDR,
                    ConnectionManager.getServerAddr());
            jsonObj.put(ChromeCastStreamingItem.KEY_TYPE,
                    item.getVideoType());
            jsonObj.put(ChromeCastStreamingItem.KEY_DATE,
                    item.getDate());
            jsonObj.put(ChromeCastStreamingItem.KEY_DURATION,
                    item.getDuration());
            JSONObject extra = new JSONObject();
            extra.put(ChromeCastStreamingItem.KEY_VIDEO_ID,
                    item.getVideoId());
            extra.put(ChromeCastStreamingItem.KEY_FILE_ID,
                    item.getFileId());
            extra.put(ChromeCastStreamingItem.KEY_AUDIO_ID,
                    item.getTrackId());
            jsonObj.put(ChromeCastStreamingItem.KEY_EXTRA, extra);
            // The repeat mode is stored on the channel first because getMediaStatusRepeatMode
            // reads it back from there for queueLoad; a null mode becomes NONE.
            if (repeatMode == null) {
                mChannel.setRepeatMode(VideoMessageChannel.RepeatMode.NONE);
            } else {
                mChannel.setRepeatMode(repeatMode);
            }

            // Duration is given in seconds and the stream duration in milliseconds, so a 5400
            // second item becomes 5,400,000 ms.
            MediaInfo mediaInfo = new MediaInfo.Builder(uri.getVideoUri())
                    .setContentType(getMimeType(item.getVideoFormat()))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata)
                    .setStreamDuration(item.getDuration() * 1000)
                    .setCustomData(jsonObj).build();
            // The resume position is used directly as the queue item's start time in seconds.
            MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo)
                    .setStartTime(item.getResumePosition()).build();
            MediaQueueItem[] queueArray = new MediaQueueItem[1];
            queueArray[0] = mediaQueueItem;
            try {
                // Loads the one-item queue starting at index 0; the callback only logs failures,
                // and nothing is retried.
                mRemoteMediaPlayer.queueLoad(mApiClient, queueArray, 0, getMediaStatusRepeatMode(),
                        null)
                        .setResultCallback(new ResultCallback<MediaChannelResult>() {

                            @Override
                            public void onResult(MediaChannelResult result) {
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

        // Local setup runs right after the load request is sent and does not wait for its result.
        playSetup();
    }

    /**
     * Maps the channel's repeat mode onto the Cast constants: REPEAT_ONE gives single, REPEAT_ALL
     * gives all, and anything else gives off. It reads mChannel without a check, so it may only be
     * called once a channel exists, as in play.
     */
    private int getMediaStatusRepeatMode() {
        switch (mChannel.getRepeat()) {
            case REPEAT_ONE: return MediaStatus.REPEAT_MODE_REPEAT_SINGLE;
            case REPEAT_ALL: return MediaStatus.REPEAT_MODE_REPEAT_ALL;
        }

        return MediaStatus.REPEAT_MODE_REPEAT_OFF;
    }

    /**
     * Playback commands are accepted only after the first media status has arrived, while not
     * buffering, and while the client is connected; a command sent at any other time is dropped,
     * not queued.
     */
    public boolean canOperate() {
        return mRemoteMediaPlayer != null && mMediaStatus != null
                && mMediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_BUFFERING
                && mApiClient != null && mApiClient.isConnected();
    }

    /**
     * Unlike resume, this sends play only when the channel already knows a video URI.
     */
    public void play() {
        if (!canOperate()) {
            return;
        }

        if (getVideoUri() != null) {
            mRemoteMediaPlayer.play(mApiClient);
        }
    }

    public void pause() {
        if (!canOperate()) {
            return;
        }

        mRemoteMediaPlayer.pause(mApiClient);
    }

    public void resume() {
        if (!canOperate()) {
            return;
        }

        mRemoteMediaPlayer.play(mApiClient);
    }

    public void stop() {
        if (!canOperate()) {
            return;
        }

        mRemoteMediaPlayer.stop(mApiClient);
    }

    /**
     * Converts seconds to milliseconds, so 90 becomes 90000. The multiplication is done in int, so
     * values above 2,147,483 seconds wrap around.
     */
    public void seek(int sec) {
        if (!canOperate()) {
            return;
        }

        mRemoteMediaPlayer.seek(mApiClient, sec * 1000);
    }

    /**
     * Updates the channel's mode and the receiver queue together; true maps to single-item repeat
     * and false to off, and repeat-all is never set here.
     */
    public void repeat(boolean repeat) {
        if (!canOperate()) {
            return;
        }

        if (mChannel != null) {
            mChannel.setRepeatMode(repeat);
        }
        mRemoteMediaPlayer.queueSetRepeatMode(mApiClient, repeat ? MediaStatus.REPEAT_MODE_REPEAT_SINGLE : MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
    }

    /**
     * Like the other subtitle setters, this is forwarded to the receiver channel and silently
     * dropped when no channel exists.
     */
    public void subtitle_sync(double sec) {
        if (mChannel == null) {
            return;
        }

        mChannel.subtitle_sync(sec);
    }

    public void subtitle_uri(String uri) {
        if (mChannel == null) {
            return;
        }

        mChannel.subtitle_uri(uri);
    }

    public void subtitle_size(String size) {
        if (mChannel == null) {
            return;
        }

        mChannel.subtitle_size(size);
    }

    public Bitmap getPoster() {
        return mPoster;
    }

    /**
     * Without a channel, the getters below return null for URIs and ids, an empty string for the
     * title and video id, and 0 for numeric values.
     */
    public String getVideoUri() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getVideoUri();
    }

    public String getPosterUri() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getPosterUri();
    }

    public String getSubtitleUri() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getSubtitleUri();
    }

    public String getSubtitleSize() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getSubtitleSize();
    }

    public String getVideoTitle() {
        if (mChannel == null) {
            return "";
        }

        return mChannel.getVideoTitle();
    }

    public String getVideoId() {
        if (mChannel == null) {
            return "";
        }

        return mChannel.getVideoId();
    }

    public String getFileId() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getFileId();
    }

    public String getAudioId() {
        if (mChannel == null) {
            return null;
        }

        return mChannel.getAudioId();
    }

    /**
     * Reports STOP whenever there is no channel, even if mPlayStatus still holds an older state.
     */
    public VideoMessageChannel.PlayStatus getPlayStatus() {
        if (mChannel == null) {
            return VideoMessageChannel.PlayStatus.STOP;
        }

        return mPlayStatus;
    }

    public VideoMessageChannel.RepeatMode getRepeatMode() {
        if (mChannel == null) {
            return VideoMessageChannel.RepeatMode.NONE;
        }
        return mChannel.getRepeat();
    }

    public int getPlayPosition() {
        if (mChannel == null) {
            return 0;
        }
        return mChannel.getPlayPosition();
    }

    public int getDuration() {
        if (mChannel == null) {
            return 0;
        }
        return mChannel.getDuration();
    }

    public double getSubtitleOffset() {
        if (mChannel == null) {
            return 0.00;
        }
        return mChannel.getSubtitleOffset();
    }

    public boolean getSeekable() {
        return mChannel != null && mChannel.seekable();
    }

    /**
     * Returns the device volume on the 0.0 to 1.0 scale, or 0.5 when there is no client or the
     * client rejects the call with IllegalStateException.
     */
    public double getVolume() {
        try {
            if (mApiClient != null) {
                return Cast.CastApi.getVolume(mApiClient);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "unable to get volume", e);
        }
        return .5d;
    }

    /**
     * Clamps before sending, so -0.1 becomes 0.0 and 1.3 becomes 1.0; any exception, including one
     * caused by a null client, is only logged.
     */
    public void setVolume(double volume) {
        try {
            volume = Math.max(Math.min(volume, MAX_VOLUME), MIN_VOLUME);
            Cast.CastApi.setVolume(mApiClient, volume);
        } catch (Exception e) {
            Log.e(TAG, "unable to set volume", e);
        }
    }

    /**
     * Passes the receiver's close URI to ConnectionManager.closeStream; nothing happens without a
     * channel.
     */
    public void closeStream() {
        if (mChannel != null) {
            ConnectionManager.closeStream(mChannel.getCloseUri());
        }
    }

    /**
     * NEW_TASK is required because the activity is started from a service context rather than from
     * an activity.
     */
    public void showChromecastControlPage() {
        Intent intent = getPlayerIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Acquires everything playback needs: audio focus, a lock-screen client that is created once
     * and then reused, the poster, metadata, the volume detector and the Wi-Fi lock.
     * downloadPoster runs before updateMetaData so a cached poster is used at once; a fresh
     * download calls updateMetaData again when it finishes.
     */
    private void playSetup() {
        tryToGetAudioFocus();
        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(this /*context*/,
                            0 /*requestCode, ignored*/, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE /*flags*/));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        downloadPoster();

        updateMetaData();

        mVolumeDetector.startDetect();

        acquireWifiLock();
    }

    /**
     * Does nothing until both the lock-screen client and the channel exist. The poster is passed
     * as an immutable copy, so replacing or recycling mPoster later does not affect the bitmap
     * held by the lock-screen client.
     */
    private void updateMetaData() {
        if (mRemoteControlClientCompat != null && mChannel != null) {
            RemoteControlClientCompat.MetadataEditorCompat editorCompat = mRemoteControlClientCompat.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mChannel.getVideoTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, " ");

            if (mPoster != null && !mPoster.isRecycled()) {
                editorCompat.putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK,
                        mPoster.copy(mPoster.getConfig(), false));
            }
            editorCompat.apply();
        }
    }

    /**
     * Restarts the video only if it is still paused and this service paused it on a focus loss; a
     * pause the user chose stays paused.
     */
    private void onGainedAudioFocus() {
        Log.e(TAG, "dsvideo gained audio focus.");
        mAudioFocus = AudioFocus.Focused;
        mVolumeDetector.startDetect();
        if (mPlayStatus == PlayStatus.PAUSE && mIsAutoPaused) {
            resume();
            mIsAutoPaused = false;
        }
    }

    /**
     * A loss that allows ducking keeps the remote video playing. A full or transient loss while
     * PLAYING pauses it and marks it as auto-paused. The volume detector stops in both cases, so
     * volume keys no longer drive the cast device.
     */
    private void onLostAudioFocus(boolean canDuck) {
        Log.e(TAG, "dsvideo lost audio focus" + (canDuck ? "can duck" :
                "no duck"));
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck :
                AudioFocus.NoFocusNoDuck;
        mVolumeDetector.stopDetect();
        mIsAutoPaused = false;
        // start/restart/pause media player with new focus settings
        if (mPlayStatus == PlayStatus.PLAYING && !canDuck) {
            pause();
            mIsAutoPaused = true;
        }
    }

    /**
     * Requests focus only when it is not already held, and records Focused only if the helper
     * reports that the request succeeded.
     */
    private void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused
                && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Abandons focus only if it is held, and clears the state only when the helper reports
     * success.
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused
                && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Releases what playSetup acquired and drops the foreground notification; the lock-screen
     * client stays registered until onDestroy.
     */
    private void relaxResources() {
        giveUpAudioFocus();
        if (mVolumeDetector != null) {
            mVolumeDetector.stopDetect();
        }
        dismissNotificationIfNeed();
        releaseWifiLock();
    }

    /**
     * The isHeld checks keep acquire and release paired, so repeated playSetup or relaxResources
     * calls do not stack or over-release the lock.
     */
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
     * Binds the Cast API options to the selected device and to mCastClientListener. connect() is
     * asynchronous, and either onConnected or onConnectionFailed follows. Without a selected
     * device the service stops instead.
     */
    private void createDeviceConnection() {
        DeviceManager deviceManager = DeviceManager.getInstance(ChromeCastPlayService.this);
        CastDevice castDevice = deviceManager.getSelectedCastDevice();

        if (castDevice == null) {
            stopSelf();
            return;
        }

        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                .builder(castDevice, mCastClientListener);

        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener).build();

        mApiClient.connect();
    }

    /**
     * On a connected client, launches the receiver app and joins it if it is already running. On
     * success it creates the channel, registers both message namespaces, requests the first media
     * status and sends an identify with no password; if the channel later hands a seed to
     * Authenticator, identify is sent again with a hashed password. A failed launch stops the app
     * and tears everything down.
     */
    private void lunchCastApp() {
        try {
            Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                    .setResultCallback(
                            new ResultCallback<Cast.ApplicationConnectionResult>() {
                                @Override
                                public void onResult(
                                        @NonNull Cast.ApplicationConnectionResult result) {
                                    Status status = result.getStatus();
                                    if (status.isSuccess()) {
                                        mApplicationStarted = true;
                                        // The channel is keyed by this installation's id from
                                        // Installation.
                                        String deviceId = Installation.id(getApplicationContext());

                                        mChannel = new VideoMessageChannel(mApiClient, deviceId,
                                                mAuthenticator);

                                        try {
                                            Cast.CastApi.setMessageReceivedCallbacks(
                                                    mApiClient,
                                                    mChannel.getNamespace(),
                                                    mChannel);
                                        } catch (IOException e) {
                                            Log.e(TAG,
                                                    "Exception while creating channel", e);
                                        }

                                        // The status listener keeps mMediaStatus current, and
                                        // canOperate depends on it.
                                        mRemoteMediaPlayer = new RemoteMediaPlayer();
                                        mRemoteMediaPlayer
                                                .setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                                                    @Override
                                                    public void onStatusUpdated() {
                                                        mMediaStatus = mRemoteMediaPlayer.getMediaStatus();
                                                    }
                                                });

                                        mRemoteMediaPlayer
                                                .setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                                                    @Override
                                                    public void onMetadataUpdated() {

                                                    }
                                                });

                                        try {
                                            Cast.CastApi.setMessageReceivedCallbacks(
                                                    mApiClient,
                                                    mRemoteMediaPlayer.getNamespace(),
                                                    mRemoteMediaPlayer);
                                        } catch (IOException e) {
                                            Log.e(TAG,
                                                    "Exception while creating media channel",
                                                    e);
                                        }

                                        // Asks for a status right away so that mMediaStatus gets
                                        // filled and control methods stop being ignored.
                                        mRemoteMediaPlayer
                                                .requestStatus(mApiClient)
                                                .setResultCallback(
                                                        new ResultCallback<MediaChannelResult>() {
                                                            @Override
                                                            public void onResult(MediaChannelResult result) {
                                                                if (!result.getStatus()
                                                                        .isSuccess()) {
                                                                    Log.e(TAG,
                                                                            "Failed to request status.");
                                                                }
                                                            }
                                                        });
                                        // Identifies with the OS release string and the app's
                                        // versionCode; the version falls back to 0 if the package
                                        // lookup fails.
                                        String deviceName = Build.VERSION.RELEASE;
                                        int version = 0;

                                        try {
                                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                            version = pInfo.versionCode;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        // The listener is set before identify so that status
                                        // messages triggered by the identify reach
                                        // ChannelListener.
                                        mChannel.setListener(mChannelListener);
                                        mChannel.identify(deviceName, version, null);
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
     * With stopCastApp true, the receiver app is stopped as well. The channel callbacks are
     * removed and mChannel is set to null, so getters fall back to defaults. The client is
     * disconnected and dropped, the device is released, local resources are freed and every
     * callback gets onDeviceDisconnect. The method can run more than once, for example from a
     * failure and then from onDestroy; later runs skip the client steps but notify the callbacks
     * again.
     */
    private void teardown(boolean stopCastApp) {
        Log.d(TAG, "teardown");
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    try {
                        if (stopCastApp) {
                            Cast.CastApi.stopApplication(mApiClient);
                        }
                        if (mChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    mChannel.getNamespace());
                            mChannel = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing application", e);
                    }
                    mApplicationStarted = false;
                }
            }
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        }

        DeviceManager.getInstance(ChromeCastPlayService.this).disconnectCastDevice();
        relaxResources();
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        if (mVolumeDetector != null) {
            mVolumeDetector.stopDetect();
        }

        if (mCallBacks != null) {
            for (CallBacks callBacks : mCallBacks) {
                callBacks.onDeviceDisconnect();
            }
        }

        stopSelf();
    }

    /**
     * Called after every status update so listeners redraw.
     */
    private void updateUI() {
        if (mCallBacks != null) {
            for (CallBacks callBacks : mCallBacks) {
                callBacks.onUIUpdate();
            }
        }
    }

    /**
     * The first call moves the service to the foreground with a new notification; later changes go
     * through updateNotification.
     */
    private void showNotificationIfNeed() {
        if (mIsShowNotification) {
            return;
        }

        showNotification();
        mIsShowNotification = true;
    }

    /**
     * Removes the notification along with foreground state; relaxResources calls this on STOP and
     * on teardown.
     */
    private void dismissNotificationIfNeed() {
        if (!mIsShowNotification) {
            return;
        }

        stopForeground(true);
        mIsShowNotification = false;
    }

    private void showNotification() {
        startForeground(NOTIFY_ID, createNotification());
    }

    /**
     * Reposts under the same id, replacing the visible notification; it does nothing while the
     * service is not in the foreground.
     */
    private void updateNotification() {
        if (!mIsShowNotification) {
            return;
        }

        mNotificationManager.notify(NOTIFY_ID, createNotification());
    }

    /**
     * Requires a channel, because it reads the title without a check. downloadPoster starts here
     * so the notification is rebuilt with the image once the download finishes. The builder is
     * created once and reused, and the custom view is also assigned directly to contentView.
     */
    private Notification createNotification() {
        downloadPoster();

        // create the pending intent that opens the player
        Intent openPlayerIntent = getPlayerIntent();

        PendingIntent openPlayerPendingIntent = PendingIntent.getActivity(
                this, 0, openPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        RemoteViews rView = getRemoteView();

        // Create new notification
        mNotificationBuilder
                .setSmallIcon(R.drawable.ic_cast_dark_off)
                .setContentTitle(mChannel.getVideoTitle())
                .setContentText(mChannel.getVideoTitle())
                .setContentIntent(openPlayerPendingIntent)
                .setContent(rView)
                .setOngoing(true);

        Notification notification = mNotificationBuilder.build();
        notification.contentView = rView;
        return notification;
    }

    /**
     * A poster that is still valid is reused until a STOP or a URI change clears mPoster.
     * Otherwise it is fetched through Fresco and delivered on the UI thread. The bitmap is copied
     * because the pipeline's bitmap is valid only inside the callback. A failed fetch leaves
     * mPoster null, so the next call tries again. This reads mChannel without a check.
     */
    private void downloadPoster() {
        if (mPoster != null && !mPoster.isRecycled()) {
            // Use caching for poster
            return;
        }

        String uri = mChannel.getPosterUri();
        if (uri == null) {
            return;
        }

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri))
                .build();

        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);

        BaseBitmapDataSubscriber dataSubscriber = new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(Bitmap poster) {
                if (poster == null || poster.isRecycled()) {
                    mPoster = null;
                } else {
                    mPoster = poster.copy(poster.getConfig(), false);
                }

                updateNotification();
                updateMetaData();
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // cancel or error
            }
        };

        dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Halves both sides together until the longer side is at most MAX_LONG_LENGTH, using integer
     * division. Example: 1920x1080 gives 960x540 and then 480x270. A 400x300 image is returned at
     * its own size.
     */
    private Bitmap createResizeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = bitmap.getHeight();

        if (width > height) {
            max = bitmap.getWidth();
        }

        while (max > MAX_LONG_LENGTH) {
            max = max / 2;
            width = width / 2;
            height = height / 2;
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Both PendingIntents use request code 0 but carry different actions, so Android keeps them as
     * separate intents. PLAYING shows a pause icon, PAUSE shows a play icon, and LOADING hides the
     * button behind a loading view; STOP leaves the layout defaults.
     */
    private RemoteViews getRemoteView() {
        RemoteViews rView = new RemoteViews(getPackageName(),
                R.layout.custom_notification);

        PendingIntent ppIntent = PendingIntent.getService(this, 0,
                getPlayPauseIntent(), PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        PendingIntent sIntent = PendingIntent.getService(this, 0,
                getStopIntent(), PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        rView.setOnClickPendingIntent(R.id.playPauseView, ppIntent);
        rView.setOnClickPendingIntent(R.id.removeView, sIntent);

        rView.setTextViewText(R.id.titleView, mChannel.getVideoTitle());
        if (mPoster != null && !mPoster.isRecycled()) {
            rView.setImageViewBitmap(R.id.iconView, createResizeBitmap(mPoster));
        }

        if (mPlayStatus == PlayStatus.PLAYING) {
            rView.setViewVisibility(R.id.playPauseView, View.VISIBLE);
            rView.setViewVisibility(R.id.loadingView, View.GONE);
            rView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_pause_sm_dark);
        } else if (mPlayStatus == PlayStatus.PAUSE) {
            rView.setViewVisibility(R.id.playPauseView, View.VISIBLE);
            rView.setViewVisibility(R.id.loadingView, View.GONE);
            rView.setImageViewResource(R.id.playPauseView, R.drawable.ic_av_play_sm_dark);
        } else if (mPlayStatus == PlayStatus.LOADING) {
            rView.setViewVisibility(R.id.playPauseView, View.GONE);
            rView.setViewVisibility(R.id.loadingView, View.VISIBLE);
        }

        return rView;
    }

    /**
     * Requires a channel; the position extra is always 0, and title, poster and type come from the
     * channel.
     */
    public Intent getPlayerIntent() {
        Intent intent = new Intent(this, ChromeCastControlActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("video_title", mChannel.getVideoTitle());
        intent.putExtra("poster_uri", mChannel.getPosterUri());
        intent.putExtra("type", mChannel.getVideoType());
        return intent;
    }

    private Intent getPlayPauseIntent() {
        Intent ppIntent = new Intent(this, ChromeCastPlayService.class);
        ppIntent.setAction(ACTION_TOGGLE_PLAYBACK);
        return ppIntent;
    }

    private Intent getStopIntent() {
        Intent sIntent = new Intent(this, ChromeCastPlayService.class);
        sIntent.setAction(ACTION_STOP);
        return sIntent;
    }

    /**
     * A local binder, so it works only for clients in the same process.
     */
    public class PlayBackBinder extends Binder {

        ChromeCastPlayService getService() {
            return ChromeCastPlayService.this;
        }
    }

    /**
     * The new status is stored before the switch, so helpers called inside it already see it. The
     * notification is refreshed only when the status actually changes. PLAYING and PAUSE keep the
     * volume detector running, PLAYING also takes focus and calls onPlayStart, and STOP drops the
     * poster and local resources and calls onPlayStop. After the switch, every update ends with a
     * UI refresh and a STATUS_UPDATE broadcast.
     */
    private class ChannelListener implements VideoMessageChannel.Listener {

        @Override
        public void onStatusUpdate(PlayStatus playStatus) {
            PlayStatus oldPlayStatus = mPlayStatus;
            mPlayStatus = playStatus;
            switch (playStatus) {
                case PLAYING:
                    showNotificationIfNeed();
                    if (mPlayStatus != oldPlayStatus) {
                        updateNotification();
                    }
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }

                    tryToGetAudioFocus();

                    mVolumeDetector.startDetect();

                    if (mCallBacks != null) {
                        for (CallBacks callBacks : mCallBacks) {
                            callBacks.onPlayStart();
                        }
                    }
                    break;
                case PAUSE:
                    showNotificationIfNeed();
                    if (mPlayStatus != oldPlayStatus) {
                        updateNotification();
                    }
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }

                    mVolumeDetector.startDetect();
                    break;
                case STOP:
                    mPoster = null;
                    relaxResources();
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    }

                    if (mCallBacks != null) {
                        for (CallBacks callBacks : mCallBacks) {
                            callBacks.onPlayStop();
                        }
                    }
                    break;
                case LOADING:
                    showNotificationIfNeed();
                    if (mPlayStatus != oldPlayStatus) {
                        updateNotification();
                    }
                    if (mRemoteControlClientCompat != null) {
                        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                    }
                    break;
            }

            if (!mIsStartPolling) {
                mIsStartPolling = true;
                mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.POLLING_STARTED"));
            }

            updateUI();

            mLocalBroadcastManager.sendBroadcast(new Intent("com.zalvono.dsvideo.action.STATUS_UPDATE"));
        }

        /**
         * Clearing the poster forces the next downloadPoster to fetch the new video's image;
         * playSetup then takes focus and the locks again and updates the lock-screen metadata.
         */
        @Override
        public void onVideoUriChange(String videoUri) {
            mPoster = null;
            playSetup();

            if (mCallBacks != null) {
                for (CallBacks callBacks : mCallBacks) {
                    callBacks.onVideoUriChange();
                }
            }
        }

        @Override
        public void onDataChange() {
            if (mCallBacks != null) {
                for (CallBacks callBacks : mCallBacks) {
                    callBacks.onDataChange();
                }
            }
        }
    }

    private class Authenticator implements VideoMessageChannel.Authenticator {

        @Override
        public void onInitialize() {

        }

        /**
         * Answers the channel's seed challenge by sending identify again, this time with the
         * seed's MD5 hash as the password, plus the same device name and version that lunchCastApp
         * sends.
         */
        @Override
        public void onGetSeed(String seed) {
            String deviceName = Build.VERSION.RELEASE;
            int version = 0;

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String password = HashUtils.getMD5Hash(seed);
            mChannel.identify(deviceName, version, password);
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        /**
         * With an existing client, connection means the receiver app can be launched; if the
         * client was already dropped, a new connection is built instead.
         */
        @Override
        public void onConnected(Bundle bundle) {
            if (mApiClient == null) {
                createDeviceConnection();
            } else {
                lunchCastApp();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "onConnectionSuspended cause: " + i);
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.e(TAG, "onConnectionFailed");
            teardown(true);
        }
    }

    private class CastListener extends Cast.Listener {

        @Override
        public void onVolumeChanged() {

        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            Log.e(TAG, "onApplicationDisconnected: " + statusCode);
            teardown(false);
        }

        @Override
        public void onApplicationStatusChanged() {
            Log.e(TAG, "onApplicationStatusChanged");
        }
    }

    private class UpdateVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            double diffVolume = intent.getDoubleExtra("volume", 0d);
            double newVolume = getVolume() + diffVolume;
            newVolume = Math.max(Math.min(newVolume, MAX_VOLUME), MIN_VOLUME); // clamp value in range [0.0, 1.0]
            setVolume(newVolume);
        }
    }

    private class SetVolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            double volume = intent.getDoubleExtra("volume", 0d);
            volume = Math.max(Math.min(volume, MAX_VOLUME), MIN_VOLUME); // clamp value in range [0.0, 1.0]
            setVolume(volume);
        }
    }

    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = AudioFocus.Focused;
                    onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mAudioFocus = AudioFocus.NoFocusNoDuck;
                    onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mAudioFocus = AudioFocus.NoFocusCanDuck;
                    onLostAudioFocus(true);
                    break;
            }
        }
    }
}
