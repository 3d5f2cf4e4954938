package com.zalvono.dsvideo.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SubRip (.srt) file: blocks of a counter, a "00:01:02,345 --> 00:01:04,000" timing row and
 * text rows, separated by blank rows. Blocks without a timing row are skipped.
 */
public class SrtParser {
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    public static Subtitle parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Subtitle subtitle = new Subtitle();

        long from = -1;
        long to = -1;
        StringBuilder text = new StringBuilder();
        String row;
        boolean first = true;
        while ((row = reader.readLine()) != null) {
            if (first) {
                // A UTF-8 byte order mark is read as U+FEFF at the very start.
                if (row.startsWith("\uFEFF")) {
                    row = row.substring(1);
                }
                first = false;
            }
            Matcher m = TIMING.matcher(row);
            if (m.find()) {
                from = toMillis(m, 1);
                to = toMillis(m, 5);
                text.setLength(0);
            } else if (row.trim().isEmpty()) {
                if (from >= 0) {
                    subtitle.addLine(new Subtitle.Line(from, to, text.toString()));
                }
                from = -1;
            } else if (from >= 0) {
                text.append(row).append('\n');
            }
        }
        if (from >= 0) {
            subtitle.addLine(new Subtitle.Line(from, to, text.toString()));
        }
        return subtitle;
    }

    private static long toMillis(Matcher m, int group) {
        long hours = Long.parseLong(m.group(group));
        long minutes = Long.parseLong(m.group(group + 1));
        long seconds = Long.parseLong(m.group(group + 2));
        String fraction = m.group(group + 3);
        // "5" and "50" are tenths and hundredths of a second, so pad to three digits.
        long millis = Long.parseLong((fraction + "00").substring(0, 3));
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }
}
