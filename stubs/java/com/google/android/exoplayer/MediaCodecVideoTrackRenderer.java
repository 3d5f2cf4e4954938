// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecVideoTrackRenderer (not
// served here): the video renderer, which draws nothing here, so the surface it is sent
// (MSG_SET_SURFACE) goes unused.
package com.google.android.exoplayer;

import android.content.Context;

import java.io.IOException;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    private final SampleSource source;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source) {
        this.source = source;
    }

    @Override
    protected long prepare() throws IOException {
        return source.prepare();
    }
}
