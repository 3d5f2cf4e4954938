/*
 * Builds the two renderers for a single-file stream and hands them to the player, which prepares
 * them. One ExtractorSampleSource is shared by the video and the audio renderer, so both take
 * their samples from the same reading of the address.
 */
package com.zalvono.dsvideo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Renderers for a stream that is one media file (the server's "raw" stream): both read the file
 * at the address.
 */
public class ExtractorRendererBuilder implements VideoPlayer.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        SampleSource source = new ExtractorSampleSource(mUri, mUserAgent);
        // Sized and indexed by VideoPlayer's constants, so each renderer sits in the slot where
        // onRenderers looks for it.
        TrackRenderer[] renderers = new TrackRenderer[VideoPlayer.RENDERER_COUNT];
        renderers[VideoPlayer.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(mContext, source);
        renderers[VideoPlayer.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
        player.onRenderers(renderers);
    }
}
