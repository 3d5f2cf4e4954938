// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.ExoPlaybackException (not served here):
// the error a player reports when playback fails.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
