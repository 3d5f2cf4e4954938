// Stand-in for a Google Cast device on the network (Google Cast can't be had here): a plain
// simulated device, written from the app's calls. publish() puts it on the host's network: a
// media route provider offers its one route to the app's MediaRouter, with the control category
// of each Cast receiver application that a discovery asks for, and its CastDevice in the route's
// extras. A connected client (Cast.CastApi, RemoteMediaPlayer) launches a receiver application on
// it and drives the device's media state: the loaded queue item, the player's state (buffering,
// then playing; paused; idle once stopped or finished), its position running with the clock,
// volume, repeat mode, and the subtitle that the app's custom channel sets. The receiver
// application answers that channel (VideoMessageChannel's namespace) as the app reads it: an
// identify without a key gets a challenge with a seed, one whose key is the seed's MD5 is
// accepted; then the media's status goes out after each change and every second while it plays.
// The media channel gets a media status after each change; every call is acknowledged (success).
// What the device shows is printed on the host's output, as "(cast device "NAME": ...)".
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SimulatedCastDevice {

    public static final String NAME = "Kitchen TV";
    private static final String ID = "standin-cast-device";
    private static final String CUSTOM_NAMESPACE = "urn:x-cast:com.zalvono.dsvideo";
    private static final long BUFFERING_MS = 500;
    /** The status of a message that is not a JSON object. */
    private static final int INVALID_REQUEST = 2001;
    private static final long STATUS_INTERVAL_MS = 1000;
    /** The custom channel's data keys that the device keeps from the loaded media's custom data. */
    private static final String[] MEDIA_KEYS = {"title", "poster_uri", "close_uri", "remote_addr",
            "type", "extra"};

    private static final SimulatedCastDevice DEVICE = new SimulatedCastDevice();
    private static MediaRouteProvider sProvider;

    private final CastDevice mCastDevice = new CastDevice(ID, NAME);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Cast.MessageReceivedCallback> mCallbacks = new HashMap<>();
    private Cast.Listener mListener;
    private String mApplicationId;
    private String mSeed;
    private boolean mIdentified;

    private MediaInfo mMedia;
    private int mPlayerState;
    private long mPositionMs;
    private long mPlayingSince;
    private int mRepeatMode;
    private double mVolume;
    private String mSubtitleUri;
    private double mSubtitleOffset;
    private String mSubtitleSize;

    private final Runnable mStartPlaying = new Runnable() {
        @Override
        public void run() {
            if (mPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                setPlaying(mPositionMs);
                show("playing \"" + mMedia.getCustomData().optString("title") + "\" from " + seconds());
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long duration = mMedia.getStreamDuration();
            if (duration > 0 && position() >= duration) {
                if (mRepeatMode == MediaStatus.REPEAT_MODE_REPEAT_OFF) {
                    mPositionMs = duration;
                    mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    show("finished");
                } else {
                    setPlaying(0);
                    show("playing again from 0 s");
                }
            }
            sendStatus();
            if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
                mHandler.postDelayed(this, STATUS_INTERVAL_MS);
            }
        }
    };

    private SimulatedCastDevice() {
        switchOn();
    }

    /**
     * Puts the device on the network that the app's MediaRouter sees (once a router; a new router,
     * a new start of the app's process, meets the device just switched on).
     */
    public static void publish(Context context) {
        MediaRouter router = MediaRouter.getInstance(context);
        for (MediaRouter.ProviderInfo provider : router.getProviders()) {
            if (provider.getProviderInstance() == sProvider) {
                return;
            }
        }
        DEVICE.switchOn();
        sProvider = new RouteProvider(context);
        router.addProvider(sProvider);
    }

    /** The device a connected client was built for. */
    static SimulatedCastDevice of(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected.");
        }
        Cast.CastOptions options = (Cast.CastOptions) client.getApiOptions(Cast.API);
        if (options == null || !ID.equals(options.mCastDevice.getDeviceId())) {
            throw new IllegalStateException("No such Cast device.");
        }
        DEVICE.mListener = options.mListener;
        return DEVICE;
    }

    private void switchOn() {
        stopApplication();
        mIdentified = false;
        mVolume = 0.5;
    }

    // ------------------------------------------------------------------ the Cast API's calls

    PendingResult<Cast.ApplicationConnectionResult> launch(String applicationId) {
        if (!applicationId.equals(mApplicationId)) { // another application starts afresh
            stopApplication();
            mApplicationId = applicationId;
        }
        mIdentified = false;
        return new PendingResult<Cast.ApplicationConnectionResult>(new Answer());
    }

    PendingResult<Status> stopApplication() {
        mHandler.removeCallbacksAndMessages(null);
        mCallbacks.clear();
        mApplicationId = null;
        mMedia = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    void setCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
        if (callbacks == null) {
            mCallbacks.remove(namespace);
        } else {
            mCallbacks.put(namespace, callbacks);
        }
    }

    double getVolume() {
        return mVolume;
    }

    void setVolume(double volume) {
        mVolume = Math.max(0, Math.min(1, volume));
        show("volume " + Math.round(mVolume * 100) + "%");
        final Cast.Listener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVolumeChanged();
                }
            }
        });
    }

    /** A message of the app's custom channel to the receiver application. */
    PendingResult<Status> receive(String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject data = json.optJSONObject("data");
            switch (json.optString("command")) {
                case "identify":
                    String key = data.optString("auth_key", null);
                    mIdentified = mSeed != null && md5(mSeed).equals(key);
                    if (mIdentified) {
                        sendStatus();
                    } else {
                        mSeed = UUID.randomUUID().toString();
                        send(CUSTOM_NAMESPACE, new JSONObject().put("type", "challenge")
                                .put("data", new JSONObject().put("seed", mSeed)));
                    }
                    break;
                case "get_status":
                    sendStatus();
                    break;
                case "subtitle.uri":
                    mSubtitleUri = data.optString("subtitle_uri");
                    mSubtitleUri = mSubtitleUri.isEmpty() ? null : mSubtitleUri;
                    show("subtitle " + (mSubtitleUri == null ? "off" : mSubtitleUri));
                    sendStatus();
                    break;
                case "subtitle.offset":
                    mSubtitleOffset = data.getDouble("offset");
                    show("subtitle offset " + mSubtitleOffset + " s");
                    sendStatus();
                    break;
                case "subtitle.size":
                    mSubtitleSize = data.getString("size");
                    show("subtitle size " + mSubtitleSize);
                    sendStatus();
                    break;
            }
        } catch (JSONException e) {
            return new PendingResult<Status>(new Status(INVALID_REQUEST));
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    // ------------------------------------------------------------------ the media channel's calls

    PendingResult<RemoteMediaPlayer.MediaChannelResult> requestStatus() {
        sendStatus();
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> load(MediaQueueItem item, int repeatMode) {
        mHandler.removeCallbacks(mTick);
        mMedia = item.getMedia();
        JSONObject custom = mMedia.getCustomData();
        mPositionMs = (long) (item.getStartTime() * 1000);
        mRepeatMode = repeatMode;
        mSubtitleUri = custom.optString("subtitle_uri", null);
        mSubtitleSize = custom.optString("subtitle_size", "medium");
        mSubtitleOffset = 0;
        mPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
        show("loading \"" + custom.optString("title") + "\" (" + mMedia.getContentId() + ")");
        sendStatus();
        mHandler.postDelayed(mStartPlaying, BUFFERING_MS);
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> play() {
        if (mMedia != null && mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPlaying(mPositionMs);
            show("playing from " + seconds());
            sendStatus();
        }
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> pause() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            mPositionMs = position();
            mPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
            mHandler.removeCallbacks(mTick);
            show("paused at " + seconds());
            sendStatus();
        }
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> stop() {
        if (mMedia != null && mPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
            mHandler.removeCallbacks(mTick);
            mHandler.removeCallbacks(mStartPlaying);
            mPositionMs = 0;
            mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
            show("stopped");
            sendStatus();
        }
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> seek(long positionMs) {
        if (mMedia != null) {
            long duration = mMedia.getStreamDuration();
            mPositionMs = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
            mPlayingSince = SystemClock.uptimeMillis();
            show("at " + seconds());
            sendStatus();
        }
        return answer();
    }

    PendingResult<RemoteMediaPlayer.MediaChannelResult> setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
        show("repeat " + repeatName().substring("repeat_".length()));
        sendStatus();
        return answer();
    }

    // ------------------------------------------------------------------ state and messages

    private void setPlaying(long positionMs) {
        mPositionMs = positionMs;
        mPlayingSince = SystemClock.uptimeMillis();
        mPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, STATUS_INTERVAL_MS);
        sendStatus();
    }

    private long position() {
        if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.uptimeMillis() - mPlayingSince;
        long duration = mMedia.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private String seconds() {
        return position() / 1000 + " s";
    }

    private String repeatName() {
        return mRepeatMode == MediaStatus.REPEAT_MODE_REPEAT_SINGLE ? "repeat_one"
                : mRepeatMode == MediaStatus.REPEAT_MODE_REPEAT_ALL ? "repeat_all" : "repeat_none";
    }

    /** The media channel's status, and the custom channel's to an identified client. */
    private void sendStatus() {
        try {
            JSONArray media = new JSONArray();
            JSONObject data = new JSONObject();
            String[] states = {"STOPPED", "STOPPED", "PLAYING", "PAUSED", "LOADING"};
            data.put("state", states[mPlayerState]);
            if (mMedia != null) {
                media.put(new JSONObject()
                        .put("playerState", RemoteMediaPlayer.PLAYER_STATES.get(mPlayerState))
                        .put("currentTime", position() / 1000.0));
                JSONObject custom = mMedia.getCustomData();
                for (String key : MEDIA_KEYS) {
                    data.putOpt(key, custom.opt(key));
                }
                data.put("video_uri", mMedia.getContentId())
                        .put("position", position() / 1000.0)
                        .put("duration", mMedia.getStreamDuration() / 1000.0)
                        .putOpt("subtitle_uri", mSubtitleUri)
                        .put("subtitle_offset", mSubtitleOffset)
                        .put("subtitle_size", mSubtitleSize)
                        .put("repeat", repeatName())
                        .put("seekable", mMedia.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED ? 1 : 0);
            }
            send(RemoteMediaPlayer.NAMESPACE, new JSONObject().put("type", "MEDIA_STATUS").put("status", media));
            if (mIdentified) {
                send(CUSTOM_NAMESPACE, new JSONObject().put("type", "status").put("data", data));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a message of the receiver application, later on the main thread, as over the network. */
    private void send(final String namespace, final JSONObject message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Cast.MessageReceivedCallback callbacks = mCallbacks.get(namespace);
                if (callbacks != null) {
                    callbacks.onMessageReceived(mCastDevice, namespace, message.toString());
                }
            }
        });
    }

    private void show(String what) {
        System.out.println("(cast device \"" + NAME + "\": " + what + ")");
    }

    private static PendingResult<RemoteMediaPlayer.MediaChannelResult> answer() {
        return new PendingResult<RemoteMediaPlayer.MediaChannelResult>(new Answer());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call's success. */
    private static final class Answer implements Cast.ApplicationConnectionResult,
            RemoteMediaPlayer.MediaChannelResult {
        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }
    }

    /** Offers the device's route, with the Cast categories that the discovery asks for. */
    private static final class RouteProvider extends MediaRouteProvider {

        RouteProvider(Context context) {
            super(context);
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            IntentFilter filter = new IntentFilter();
            for (String category : request == null ? Collections.<String>emptyList()
                    : request.getSelector().getControlCategories()) {
                if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                    filter.addCategory(category);
                }
            }
            if (filter.countCategories() == 0) {
                return; // the route stays as it was offered
            }
            Bundle extras = new Bundle();
            DEVICE.mCastDevice.putInBundle(extras);
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder(ID, NAME)
                            .setDescription("Google Cast")
                            .addControlFilter(filter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setExtras(extras)
                            .build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return ID.equals(routeId) ? new RouteController() { } : null;
        }
    }
}
