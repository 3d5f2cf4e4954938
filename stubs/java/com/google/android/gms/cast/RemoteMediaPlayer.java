// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer (not served
// here): the media channel of a Cast session. No session ever starts here, so no status arrives
// (getMediaStatus() stays null) and every command fails as on a client that is not connected.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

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
    private OnMetadataUpdatedListener mMetadataUpdatedListener;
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
        mMetadataUpdatedListener = listener;
    }

    /** The last status the receiver sent; null until one arrives. */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient client,
            MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> queueSetRepeatMode(GoogleApiClient client,
            int repeatMode, JSONObject customData) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        throw notConnected();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        throw notConnected();
    }

    /** Media channel messages; none are ever delivered here, since no session starts. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient is not connected.");
    }
}
