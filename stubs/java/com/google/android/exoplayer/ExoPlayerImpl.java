// Stand-in for ExoPlayer 1.x's player (not served here): the clock-driven player behind
// ExoPlayer.Factory; see ExoPlayer.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private final Runnable end = this::checkEnd;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /** The position at clockMs; while playing it runs on from there. */
    private long positionMs;
    private long clockMs;
    /** Counts prepares and stops, so a late end of an earlier prepare is dropped. */
    private int generation;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final int prepared = ++generation;
        final TrackRenderer[] media = Arrays.copyOf(renderers, renderers.length);
        durationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);
        // Unlike the library, which prepares and decodes on its own playback thread and passes
        // through STATE_BUFFERING, this stub reads each renderer's media once on a new thread and
        // goes from preparing straight to ready, never buffering.
        new Thread(() -> {
            long durationUs = UNKNOWN_TIME;
            IOException error = null;
            try {
                for (TrackRenderer renderer : media) {
                    if (renderer != null) {
                        durationUs = Math.max(durationUs, renderer.prepare());
                    }
                }
            } catch (IOException e) {
                error = e;
            }
            final long lengthUs = durationUs;
            final IOException failure = error;
            handler.post(() -> {
                if (prepared != generation) {
                    return;
                }
                if (failure != null) {
                    setState(STATE_IDLE);
                    for (Listener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(failure));
                    }
                    return;
                }
                durationMs = lengthUs == UNKNOWN_TIME ? UNKNOWN_TIME : lengthUs / 1000;
                positionMs = clamp(positionMs);
                clockMs = SystemClock.elapsedRealtime();
                setState(STATE_READY);
                checkEnd();
            });
        }, "ExoPlayer prepare").start();
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        if (play != playWhenReady) {
            positionMs = getCurrentPosition();
            clockMs = SystemClock.elapsedRealtime();
            playWhenReady = play;
            notifyState();
            checkEnd();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long position) {
        positionMs = clamp(Math.max(0, position));
        clockMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && positionMs < durationMs) {
            setState(STATE_READY);
        }
        checkEnd();
    }

    /** Lets the media go: the next prepare reads its own. */
    @Override
    public void stop() {
        generation++;
        handler.removeCallbacks(end);
        durationMs = UNKNOWN_TIME;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Runs the message at once on the caller's thread, where the library queues it for its
        // playback thread and returns at once.
        blockingSendMessage(target, messageType, message);
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : listeners) {
                listener.onPlayerError(e);
            }
        }
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady) {
            return clamp(positionMs + SystemClock.elapsedRealtime() - clockMs);
        }
        return positionMs;
    }

    /** The whole media is read when the player prepares. */
    @Override
    public long getBufferedPosition() {
        // The whole length counts as buffered once ready, unlike the library, which reports how
        // far its source has loaded.
        return state == STATE_READY || state == STATE_ENDED ? Math.max(durationMs, 0) : 0;
    }

    private long clamp(long position) {
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Ends the playback at the media's end, or looks again when it will be there. */
    private void checkEnd() {
        handler.removeCallbacks(end);
        if (state != STATE_READY || !playWhenReady || durationMs == UNKNOWN_TIME) {
            return;
        }
        long left = durationMs - getCurrentPosition();
        if (left <= 0) {
            positionMs = durationMs;
            setState(STATE_ENDED);
        } else {
            handler.postDelayed(end, left);
        }
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
