// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecAudioTrackRenderer (not
// served here): the audio renderer, which plays nothing here; the player keeps its selected track.
package com.google.android.exoplayer;

import java.io.IOException;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    private final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    protected long prepare() throws IOException {
        return source.prepare();
    }
}
