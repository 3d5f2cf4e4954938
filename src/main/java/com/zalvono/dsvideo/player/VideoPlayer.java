/*
 * Wraps an ExoPlayer with two renderer slots and passes its state and error callbacks on to each
 * added listener. prepare asks the current RendererBuilder to build; the builder calls onRenderers
 * back, which records the video renderer, sends it the stored surface and prepares the player. The
 * surface lives in a field, so one set before prepare is delivered once the renderers exist.
 */
package com.zalvono.dsvideo.player;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TV player: an ExoPlayer with a video and an audio renderer, which a RendererBuilder makes
 * for the stream at prepare. Its listeners hear the player's state and its errors.
 */
public class VideoPlayer implements ExoPlayer.Listener {

    /**
     * The slot count given to ExoPlayer; TYPE_VIDEO and TYPE_AUDIO index both the renderer array
     * and setSelectedTrack.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /** Makes the renderers of a stream and hands them to onRenderers. */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private final ExoPlayer mPlayer;
    private final PlayerControl mPlayerControl;
    /**
     * Copy-on-write, so a listener added during a callback does not disturb the loop in progress.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Not final: setRendererBuilder swaps it, and the next prepare uses the new one.
     */
    private RendererBuilder mRendererBuilder;
    /**
     * Null until onRenderers runs; pushSurface does nothing while it is null.
     */
    private TrackRenderer mVideoRenderer;
    private Surface mSurface;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        // The player exists from construction but has nothing to play until prepare.
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mPlayer.addListener(this);
        mPlayerControl = new PlayerControl(mPlayer);
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        // Non-blocking: the message is queued and the renderer picks up the surface on the
        // player's thread.
        pushSurface(false);
    }

    /** Takes the surface from the video renderer before this returns. */
    public void blockingClearSurface() {
        mSurface = null;
        // Waits until the renderer has taken the null surface, so when this returns the renderer
        // no longer holds the old one.
        pushSurface(true);
    }

    public void setSelectedTrack(int type, int index) {
        mPlayer.setSelectedTrack(type, index);
    }

    public void prepare() {
        // Cleared first so that, until onRenderers runs, no surface goes to the previous stream's
        // renderer.
        mVideoRenderer = null;
        // A builder may call onRenderers within this call, as both builders here do.
        mRendererBuilder.buildRenderers(this);
    }

    /** The builder's renderers, indexed by TYPE_VIDEO and TYPE_AUDIO: the player prepares them. */
    void onRenderers(TrackRenderer[] renderers) {
        // Recorded before the push, since pushSurface sends only to the video renderer; the audio
        // renderer takes no surface.
        mVideoRenderer = renderers[TYPE_VIDEO];
        // Sends the stored surface, which is null if none has been set.
        pushSurface(false);
        // The surface message is queued ahead of prepare, so the renderer has it by the time it
        // starts.
        mPlayer.prepare(renderers);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        // The surface reference is dropped as well; the ExoPlayer cannot be used again after
        // release.
        mSurface = null;
        mPlayer.release();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getBufferedPosition() {
        return mPlayer.getBufferedPosition();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Each listener hears every change, in the order the listeners were added.
        for (Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }


    /**
     * Skipped while there is no video renderer; both setSurface and onRenderers call this, so
     * whichever runs last delivers the surface.
     */
    private void pushSurface(boolean blockForSurfacePush) {
        if (mVideoRenderer == null) {
            return;
        }
        if (blockForSurfacePush) {
            mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
        } else {
            mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
        }
    }
}
