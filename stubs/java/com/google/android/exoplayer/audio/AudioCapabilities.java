// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.audio.AudioCapabilities (not served
// here): the encodings the audio output can take as passthrough, read from the sticky HDMI
// audio plug broadcast (none when nothing is plugged in: plain PCM only).
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Arrays;

public final class AudioCapabilities {

    private final int[] mSupportedEncodings;

    private AudioCapabilities(int[] supportedEncodings) {
        mSupportedEncodings = supportedEncodings == null
                ? new int[0] : Arrays.copyOf(supportedEncodings, supportedEncodings.length);
        Arrays.sort(mSupportedEncodings);
    }

    public static AudioCapabilities getCapabilities(Context context) {
        Intent intent = context.registerReceiver(null,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(null);
        }
        return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS));
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(mSupportedEncodings, encoding) >= 0;
    }
}
