/*
 * Turns media button broadcasts into commands for RemotePlayService, each key mapped to its own
 * action string and sent with startForegroundService. Only key-down events act, and
 * audio-becoming-noisy broadcasts are ignored. Key codes not listed start nothing.
 */
package com.zalvono.dsvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class RemotePlayIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // ignore
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A press arrives as a down event and then an up event; acting only on down sends one
            // command per press.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            Intent startService = new Intent(context, RemotePlayService.class);
            switch (event.getKeyCode()) {
                // The headset hook and play/pause keys both send the toggle action, so either one
                // switches between playing and paused.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    startService.setAction("com.zalvono.dsvideo.remoteplay.TOGGLE_PLAYBACK");
                    context.startForegroundService(startService);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    startService.setAction("com.zalvono.dsvideo.action.remoteplay.PLAY");
                    context.startForegroundService(startService);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    startService.setAction("com.zalvono.dsvideo.action.remoteplay.PAUSE");
                    context.startForegroundService(startService);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    startService.setAction("com.zalvono.dsvideo.action.remoteplay.STOP");
                    context.startForegroundService(startService);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    startService.setAction("com.zalvono.dsvideo.action.remoteplay.SKIP");
                    context.startForegroundService(startService);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    startService.setAction("com.zalvono.dsvideo.action.remoteplay.REWIND");
                    context.startForegroundService(startService);
                    break;
            }
        }
    }
}
