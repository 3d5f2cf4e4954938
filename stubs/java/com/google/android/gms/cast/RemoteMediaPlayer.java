// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer (not served
// here): the media channel of a Cast session. Its commands go to the client's device
// (SimulatedCastDevice); the device's media statuses come back as messages on this channel, which
// keep getMediaStatus() (null while nothing is loaded) and tell the status listener.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    /** The player states as the media channel names them, at their MediaStatus values. */
    static final List<String> PLAYER_STATES = Arrays.asList("UNKNOWN", "IDLE", "PLAYING", "PAUSED",
            "BUFFERING");

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    /** Result of a media command. */
    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener mStatusUpdatedListener;
    private MediaStatus mMediaStatus;

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusUpdatedListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        // the device sends no metadata updates of its own
    }

    /** The last status the receiver sent; null while no media is loaded. */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return SimulatedCastDevice.of(client).requestStatus();
    }

    public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient client,
            MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        return SimulatedCastDevice.of(client).load(items[startIndex], repeatMode);
    }

    public PendingResult<MediaChannelResult> queueSetRepeatMode(GoogleApiClient client,
            int repeatMode, JSONObject customData) {
        return SimulatedCastDevice.of(client).setRepeatMode(repeatMode);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return SimulatedCastDevice.of(client).play();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return SimulatedCastDevice.of(client).pause();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return SimulatedCastDevice.of(client).stop();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return SimulatedCastDevice.of(client).seek(position);
    }

    /** A MEDIA_STATUS message: its status list holds the loaded media's state, or nothing. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONArray status = new JSONObject(message).getJSONArray("status");
            mMediaStatus = status.length() == 0 ? null : new MediaStatus(
                    PLAYER_STATES.indexOf(status.getJSONObject(0).getString("playerState")));
        } catch (JSONException e) {
            return;
        }
        if (mStatusUpdatedListener != null) {
            mStatusUpdatedListener.onStatusUpdated();
        }
    }
}
