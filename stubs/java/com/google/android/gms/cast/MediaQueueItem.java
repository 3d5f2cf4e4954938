// Stand-in for Google Play services' com.google.android.gms.cast.MediaQueueItem (not served here):
// one media item of a receiver's queue, with the time (seconds) to start it at.
package com.google.android.gms.cast;

public final class MediaQueueItem {

    private final MediaInfo mMedia;
    private double mStartTime;

    private MediaQueueItem(MediaInfo media) {
        mMedia = media;
    }

    MediaInfo getMedia() {
        return mMedia;
    }

    double getStartTime() {
        return mStartTime;
    }

    public static class Builder {
        private final MediaQueueItem mItem;

        public Builder(MediaInfo media) {
            mItem = new MediaQueueItem(media);
        }

        public Builder setStartTime(double startTime) {
            mItem.mStartTime = startTime;
            return this;
        }

        public MediaQueueItem build() {
            return mItem;
        }
    }
}
