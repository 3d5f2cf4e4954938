package com.zalvono.dsvideo;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music audio focus for a player; focus changes go to the listener given
 * at construction.
 */
public class AudioFocusHelper {

    /**
     * Focus state kept by the player: no focus and must pause, no focus but may play quietly, or
     * focused.
     */
    public enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    private final AudioManager mAudioManager;
    private final AudioManager.OnAudioFocusChangeListener mListener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mListener = listener;
    }

    /**
     * Returns true when lasting focus on the music stream was granted.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(
                mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Returns true when the focus was given up.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mListener);
    }
}
