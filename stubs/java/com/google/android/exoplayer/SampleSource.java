// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.SampleSource (not served here): the
// media that renderers take their samples from. A player with a video and an audio renderer
// shares one source, read once.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /** Reads the media (again only after a failure): its length in microseconds, or ExoPlayer.UNKNOWN_TIME. */
    long prepare() throws IOException;
}
