// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.ExoPlayer (not served here): a plain
// player, no decoder. Its renderers read their media when it prepares (on a thread of its own);
// then it is ready, and while it plays its position runs with the clock
// (SystemClock.elapsedRealtime) over the length the media gave, until it ends. Seeks and the
// selected track of each renderer are kept. Listeners hear on the thread that made the player.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** A length or position that is not known. */
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** What takes the player's messages (a renderer: its surface). */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    void addListener(Listener listener);

    int getPlaybackState();

    /** Reads the renderers' media, then the player is ready (or tells its listeners the error). */
    void prepare(TrackRenderer... renderers);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** The media's length in ms, or UNKNOWN_TIME. */
    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();
}
