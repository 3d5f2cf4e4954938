/*
 * Turns hardware media-button presses into commands for ChromeCastPlayService. Each key-down from
 * a media-button broadcast maps to an action string on an explicit intent that starts that
 * service, so playback itself is handled by the service, not by this receiver.
 */
package com.zalvono.dsvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class ChromeCastIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // The pressed key arrives as a parcelable KeyEvent stored under the EXTRA_KEY_EVENT
            // extra.
            KeyEvent event = intent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT);

            // A single press sends both a down and an up event; passing on only the down event
            // means one press gives one command instead of two.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            Intent castServiceIntent;
            // The headset hook button and play/pause share one toggle command. Any key code not
            // listed here starts no service.
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Each case builds a fresh explicit intent for the service class; startService
                    // passes it to the running service or creates the service first.
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.cast.TOGGLE_PLAYBACK");
                    context.startService(castServiceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.action.cast.PLAY");
                    context.startService(castServiceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.action.cast.PAUSE");
                    context.startService(castServiceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.action.cast.STOP");
                    context.startService(castServiceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.action.cast.SKIP");
                    context.startService(castServiceIntent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    castServiceIntent = new Intent(context, ChromeCastPlayService.class);
                    castServiceIntent.setAction("com.zalvono.dsvideo.action.cast.REWIND");
                    context.startService(castServiceIntent);
                    break;
            }
        }
    }
}
