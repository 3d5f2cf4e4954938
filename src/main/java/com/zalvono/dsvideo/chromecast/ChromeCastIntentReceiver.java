/*
 * Turns media-button broadcasts into commands for ChromeCastPlayService. On a key-down event the
 * key code selects an action string, and the receiver starts the service in the foreground with an
 * explicit intent carrying that action. Audio-becoming-noisy broadcasts reach the receiver but
 * trigger nothing.
 */
package com.zalvono.dsvideo.chromecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class ChromeCastIntentReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Noisy audio is ignored

        }else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // Handle media keys
            KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A press delivers both a down and an up event, so acting only on down sends one
            // command per press.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            // Explicit intent aimed at ChromeCastPlayService; only its action varies by key, and
            // keys not handled below send nothing.
            Intent dispatchIntent = new Intent(context, ChromeCastPlayService.class);
            switch (event.getKeyCode()) {
                // The headset button falls through to the same toggle command as play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    dispatchIntent.setAction("com.zalvono.dsvideo.cast.TOGGLE_PLAYBACK");
                    // Because a foreground start is requested, Android expects the service to call
                    // startForeground soon after it starts.
                    context.startForegroundService(dispatchIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    dispatchIntent.setAction("com.zalvono.dsvideo.action.cast.PLAY");
                    context.startForegroundService(dispatchIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    dispatchIntent.setAction("com.zalvono.dsvideo.action.cast.PAUSE");
                    context.startForegroundService(dispatchIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    dispatchIntent.setAction("com.zalvono.dsvideo.action.cast.STOP");
                    context.startForegroundService(dispatchIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    dispatchIntent.setAction("com.zalvono.dsvideo.action.cast.SKIP");
                    context.startForegroundService(dispatchIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    dispatchIntent.setAction("com.zalvono.dsvideo.action.cast.REWIND");
                    context.startForegroundService(dispatchIntent);
                    break;
            }
        }
    }
}
