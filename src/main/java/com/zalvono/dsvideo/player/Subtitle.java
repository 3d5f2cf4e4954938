package com.zalvono.dsvideo.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The cues of one subtitle file in file order. Times are milliseconds from the start of the video.
 */
public class Subtitle {
    private final List<Line> mSubs = new ArrayList<>();

    public List<Line> getSubs() {
        return mSubs;
    }

    public void addLine(Line line) {
        mSubs.add(line);
    }

    /**
     * One cue, shown from getFrom to getTo inclusive. Each text row ends with a newline, so cues
     * shown together stay on separate rows.
     */
    public static class Line {
        private final long mFrom;
        private final long mTo;
        private final String mText;

        public Line(long from, long to, String text) {
            mFrom = from;
            mTo = to;
            mText = text;
        }

        public long getFrom() {
            return mFrom;
        }

        public long getTo() {
            return mTo;
        }

        public String getText() {
            return mText;
        }
    }
}
