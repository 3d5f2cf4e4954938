/*
 * Builds the video and audio renderers for an HLS stream and passes them to the player. It matches
 * the single-file builder except that the source is an HlsSampleSource made from a URL string
 * rather than a Uri.
 */
package com.zalvono.dsvideo.player;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

/**
 * Renderers for an HLS stream (the server's "hls" and "hls_remux" streams): both read the
 * playlist at the address and its segments.
 */
public class HlsRendererBuilder implements VideoPlayer.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final String mUrl;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        mContext = context;
        mUserAgent = userAgent;
        mUrl = url;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        // One source feeds both renderers, so video and audio are read from the same playlist and
        // segments.
        SampleSource source = new HlsSampleSource(mUrl, mUserAgent);
        TrackRenderer[] renderers = new TrackRenderer[VideoPlayer.RENDERER_COUNT];
        renderers[VideoPlayer.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(mContext, source);
        renderers[VideoPlayer.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
        player.onRenderers(renderers);
    }
}
