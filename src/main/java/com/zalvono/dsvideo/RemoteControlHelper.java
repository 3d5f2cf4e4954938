package com.zalvono.dsvideo;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the system so it receives media buttons and shows
 * on the lock screen.
 */
public final class RemoteControlHelper {

    private RemoteControlHelper() {
    }

    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(
                remoteControlClient.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
                                                     RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(
                remoteControlClient.getActualRemoteControlClientObject());
    }
}
