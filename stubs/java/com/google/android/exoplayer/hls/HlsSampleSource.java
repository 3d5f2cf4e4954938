// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.hls.HlsSampleSource (not served
// here): an HLS stream read from its playlist's address. It reads the playlist and each of its
// segments; the length is the sum of the segments' #EXTINF durations.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HlsSampleSource implements SampleSource {

    private final String playlistUrl;
    private final String userAgent;
    private long durationUs = -2;

    public HlsSampleSource(String playlistUrl, String userAgent) {
        this.playlistUrl = playlistUrl;
        this.userAgent = userAgent;
    }

    @Override
    public synchronized long prepare() throws IOException {
        if (durationUs != -2) {
            return durationUs;
        }
        String playlist = new String(ExtractorSampleSource.read(playlistUrl, userAgent), StandardCharsets.UTF_8);
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header.");
        }
        double seconds = 0;
        boolean known = false;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                seconds += Double.parseDouble(value.contains(",") ? value.substring(0, value.indexOf(',')) : value);
                known = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Every segment is downloaded here while preparing, unlike ExoPlayer, whose HLS
                // source loads segments bit by bit as playback goes on.
                ExtractorSampleSource.read(new URL(new URL(playlistUrl), line).toString(), userAgent);
            }
        }
        durationUs = known ? (long) (seconds * 1000000) : ExoPlayer.UNKNOWN_TIME;
        return durationUs;
    }
}
