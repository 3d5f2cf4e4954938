// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo (not served here): what a
// Cast receiver is asked to load (content id, type, stream type, metadata, duration, custom data);
// SimulatedCastDevice reads it back.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private String mContentType;
    private int mStreamType = STREAM_TYPE_NONE;
    private MediaMetadata mMetadata;
    private long mStreamDuration = -1;
    private JSONObject mCustomData;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    /**
     * These getters are package-private here, so only the simulated device reads them; Play
     * services' MediaInfo makes them public.
     */
    String getContentId() {
        return mContentId;
    }

    int getStreamType() {
        return mStreamType;
    }

    long getStreamDuration() {
        return mStreamDuration;
    }

    JSONObject getCustomData() {
        return mCustomData;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mInfo.mStreamDuration = duration;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mInfo.mCustomData = customData;
            return this;
        }

        /**
         * Returns the instance the builder fills without checking any field; Play services' build
         * throws IllegalArgumentException when required fields are unset or invalid.
         */
        public MediaInfo build() {
            return mInfo;
        }
    }
}
