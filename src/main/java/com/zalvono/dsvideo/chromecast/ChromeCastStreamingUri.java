/*
 * Bundles the URIs one cast session needs: video, close, poster, subtitle and watch status. They
 * come either from intent extras under the KEY_ names or from constructor arguments. The close and
 * watch-status URIs are fixed at construction, while the other three can be replaced later.
 */
package com.zalvono.dsvideo.chromecast;

import android.content.Intent;

public class ChromeCastStreamingUri {
    public static final String KEY_VIDEO_URI = "video_uri";
    public static final String KEY_CLOSE_URI = "close_uri";
    public static final String KEY_POSTER_URI = "poster_uri";
    public static final String KEY_SUBTITLE_URI = "subtitle_uri";
    public static final String KEY_WATCH_STATUS_URI = "watchstatus_uri";
    /**
     * Final with no setter, so these keep their constructor values.
     */
    private final String mCloseUri;
    private final String mWatchStatusUri;
    private String mVideoUri;
    private String mPosterUri;
    private String mSubtitleUri;


    /**
     * The intent must not be null, since it is read without a check; an absent extra leaves its
     * field null.
     */
    public ChromeCastStreamingUri(Intent intent){
        mVideoUri = intent.getStringExtra(KEY_VIDEO_URI);
        mCloseUri = intent.getStringExtra(KEY_CLOSE_URI);
        mPosterUri = intent.getStringExtra(KEY_POSTER_URI);
        mSubtitleUri = intent.getStringExtra(KEY_SUBTITLE_URI);
        mWatchStatusUri = intent.getStringExtra(KEY_WATCH_STATUS_URI);
    }

    /**
     * Arguments are stored as given, nulls included, in the order video, close, poster, subtitle,
     * watch status.
     */
    public ChromeCastStreamingUri(String video_uri, String close_uri, String poster_uri, String subtitle_uri, String watchstatus_uri){
        mVideoUri = video_uri;
        mCloseUri = close_uri;
        mPosterUri = poster_uri;
        mSubtitleUri = subtitle_uri;
        mWatchStatusUri = watchstatus_uri;
    }

    public String getVideoUri() {
        return mVideoUri;
    }
    public void setVideoUri(String videoPuri){
        mVideoUri = videoPuri;
    }
    public String getCloseUri(){
        return mCloseUri;
    }
    public String getPosterUri(){
        return mPosterUri;
    }
    public void setPosterUri(String posterUri){
        mPosterUri = posterUri;
    }

    public String getSubtitleUri() {
        return mSubtitleUri;
    }

    public void setSubtitleUri(String mSubtitleUri) {
        this.mSubtitleUri = mSubtitleUri;
    }

    public String getWatchStatusUri() {
        return mWatchStatusUri;
    }
}
