/*
 * Holds the metadata of one item to cast, read once from the extras of an Intent and adjustable
 * afterwards through setters. The public KEY_ constants name extras. The constructor reads some
 * extras through those constants and reads title, id, subtitle id and track id under literal
 * names.
 */
package com.zalvono.dsvideo.chromecast;

import android.content.Intent;

public class ChromeCastStreamingItem {

    /**
     * Extra names shared with the code that builds the intent; "video_format" here matches the
     * literal the constructor reads.
     */
    public static String KEY_TYPE = "type";
    public static String KEY_EXTRA ="extra";
    public static String KEY_FILE_ID = "file_id";
    public static String KEY_AUDIO_ID = "audio_id";
    public static String KEY_VIDEO_ID = "video_id";
    public static String KEY_POSITION = "position";
    public static String KEY_DURATION = "duration";
    public static String KEY_TITLE = "title";
    public static String KEY_VIDEO_FORMAT = "video_format";
    public static String KEY_REMOTE_ADDR = "remote_addr";
    public static String KEY_DATE = "date";
    public static String KEY_SUBTITLE_SIZE = "subtitle_size";

    /**
     * Stays 0 when the intent is null or lacks the position extra.
     */
    private int mResumePosition = 0;
    private String mVideoTitle;
    private String mVideoType;
    private String mVideoFormat;
    private String mVideoId;
    private String mFileId;
    private String mSubtitleId;
    /**
     * Not taken from the intent; stays null until setSubtitleSize is called.
     */
    private String mSubtitleSize;
    private String mTrackId;
    private String mDate;
    private int mDuration;

    /**
     * A null intent is allowed and leaves every string field null and both ints at 0; a single
     * missing extra likewise gives null or 0.
     */
    public ChromeCastStreamingItem(Intent intent) {
        if (intent != null) {
            mResumePosition = intent.getIntExtra(KEY_POSITION, 0);
            mVideoTitle = intent.getStringExtra("video_title");
            mVideoFormat = intent.getStringExtra("video_format");
            mVideoType = intent.getStringExtra(KEY_TYPE);
            // The id comes from the extra named "id", not from KEY_VIDEO_ID ("video_id").
            mVideoId = intent.getStringExtra("id");
            mDate = intent.getStringExtra(KEY_DATE);
            // Read as an int extra, defaulting to 0 when absent.
            mDuration = intent.getIntExtra(KEY_DURATION, 0);
            mFileId = intent.getStringExtra(KEY_FILE_ID);
            mSubtitleId = intent.getStringExtra("subtitle_id");
            mTrackId = intent.getStringExtra("track_id");
        }
    }
    public int getResumePosition(){
        return mResumePosition;
    }
    /**
     * Replaces the position that was read from the intent.
     */
    public void setResumePosition(int resumePos){
        mResumePosition = resumePos;
    }

    public String getVideoTitle(){
        return mVideoTitle;
    }
    public String getVideoFormat(){
        return mVideoFormat;
    }
    public void setVideoFormat(String format){
        mVideoFormat = format;
    }
    public void setVideoTitle(String videoTitle){
        mVideoTitle = videoTitle;
    }
    public String getVideoType(){ return mVideoType; }
    public String getVideoId(){
        return mVideoId;
    }
    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }
    public String getFileId(){
        return mFileId;
    }
    public String getDate(){
        return mDate;
    }
    public int getDuration(){
        return mDuration;
    }
    public void setFileId(String fileId) {mFileId = fileId; }

    public String getSubtitleId() {
        return mSubtitleId;
    }

    public void setSubtitleId(String mSubtitleId) {
        this.mSubtitleId = mSubtitleId;
    }

    public String getSubtitleSize() {
        return mSubtitleSize;
    }

    public void setSubtitleSize(String size) {
        this.mSubtitleSize = size;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String mTrackId) {
        this.mTrackId = mTrackId;
    }
}
