package com.zalvono.dsvideo;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen and media-button remote control for a player, wrapping RemoteControlClient. Media
 * button presses are sent to the given pending intent.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * One of the RemoteControlClient.PLAYSTATE_ values.
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * A combination of the RemoteControlClient.FLAG_KEY_MEDIA_ values.
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * With startEmpty true the metadata shown so far is cleared; nothing changes until apply().
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * The wrapped client, for registering it with the AudioManager.
     */
    public RemoteControlClient getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    /**
     * Collects title, album, artwork and other metadata for the remote control.
     */
    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * key is a MediaMetadataRetriever.METADATA_KEY_ text key.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        /**
         * key is a MediaMetadataRetriever.METADATA_KEY_ number key, such as the duration.
         */
        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        /**
         * key is MediaMetadataEditor.BITMAP_KEY_ARTWORK; the editor keeps the bitmap as given.
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
