// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.TrackRenderer (not served here): a
// part of the player that renders one kind of track of the media; see ExoPlayer.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /**
     * Reads what the renderer needs of its media (on the player's thread): the media's length in
     * microseconds, or ExoPlayer.UNKNOWN_TIME.
     */
    protected abstract long prepare() throws IOException;

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
