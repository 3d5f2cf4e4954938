// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecVideoTrackRenderer (not
// served here): the video renderer, which draws nothing here; it keeps the surface it is given
// (MSG_SET_SURFACE).
package com.google.android.exoplayer;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    private final SampleSource source;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source) {
        this.source = source;
    }

    @Override
    protected long prepare() throws IOException {
        return source.prepare();
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
