// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.extractor.ExtractorSampleSource (not
// served here): a media file read from its address. It reads the file through; an MPEG-TS file's
// length is the span of its packets' presentation times. Other containers have no extractor here.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ExtractorSampleSource implements SampleSource {

    private static final int TS_PACKET = 188;

    private final Uri uri;
    private final String userAgent;
    private long durationUs = -2;

    public ExtractorSampleSource(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    @Override
    public synchronized long prepare() throws IOException {
        if (durationUs == -2) {
            // Unlike the library, which streams through a data source and tries several
            // extractors, this stub downloads the whole body into memory and understands only
            // MPEG-TS.
            durationUs = tsDurationUs(read(uri.toString(), userAgent));
        }
        return durationUs;
    }

    /** The body at the address. */
    public static byte[] read(String address, String userAgent) throws IOException {
        URLConnection connection;
        try {
            connection = new URL(address).openConnection();
        } catch (IOException e) {
            throw new IOException("Unable to connect to " + address, e);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IOException("Unable to connect to " + address, e);
        }
    }

    /** The span of the PES presentation times (90 kHz) of MPEG-TS bytes, in microseconds. */
    public static long tsDurationUs(byte[] ts) throws IOException {
        if (ts.length < TS_PACKET || ts.length % TS_PACKET != 0) {
            throw new IOException("None of the available extractors (TsExtractor) could read the stream.");
        }
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (int p = 0; p < ts.length; p += TS_PACKET) {
            if (ts[p] != 0x47) {
                throw new IOException("None of the available extractors (TsExtractor) could read the stream.");
            }
            boolean unitStart = (ts[p + 1] & 0x40) != 0;
            int adaptation = (ts[p + 3] >> 4) & 3;
            int at = p + 4 + ((adaptation & 2) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
            if (!unitStart || (adaptation & 1) == 0 || at + 14 > p + TS_PACKET
                    || ts[at] != 0 || ts[at + 1] != 0 || ts[at + 2] != 1 || (ts[at + 7] & 0x80) == 0) {
                continue;
            }
            long pts = ((long) (ts[at + 9] & 0x0e) << 29) | ((ts[at + 10] & 0xff) << 22)
                    | ((ts[at + 11] & 0xfe) << 14) | ((ts[at + 12] & 0xff) << 7) | ((ts[at + 13] & 0xfe) >> 1);
            first = Math.min(first, pts);
            last = Math.max(last, pts);
        }
        return first > last ? ExoPlayer.UNKNOWN_TIME : (last - first) * 1000 / 90;
    }
}
