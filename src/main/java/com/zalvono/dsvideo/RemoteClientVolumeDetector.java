/*
 * Turns hardware volume changes into up and down callbacks while the caller holds audio focus.
 * startDetect pins the music stream away from its limits, starts a silent looping asset, and
 * watches system settings for changes. Each change is compared with the pinned level, reported
 * through VolumeControl, and the stream is set back to the pinned level. stopDetect restores the
 * volume saved earlier and releases the player. mStarted makes the two calls alternate, so extra
 * calls to either do nothing.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;

import java.io.IOException;

public class RemoteClientVolumeDetector implements VolumeDetector {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final VolumeControl mVolumeControl;
    private MediaPlayer mMediaPlayer;
    private boolean mStarted = false;
    private static final String BLANK_MUSIC_FILENAME = "blank.mp3";
    public static final int MAX_VOLUME = 100;
    /**
     * Volume restored by stopDetect; it is also updated while focus is lost, so changes the user
     * makes then are kept.
     */
    private int mOriginMediaVolume;
    /**
     * Pinned level that each change is compared with and reset to.
     */
    private int mUserCurrentVolume;
    
    public interface VolumeControl {
        boolean isWithAudioFocus();
        void onVolumeUp();
        void onVolumeDown();
    }

    public RemoteClientVolumeDetector(Context context, VolumeControl volumeControl) {
        mContext = context;
        mVolumeControl = volumeControl;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Saves the current music volume, then pins it at least two steps from both ends so presses in
     * either direction change it. With a maximum of 15, a volume of 15 is pinned at 13, a volume
     * of 0 at 2, and 7 stays 7. Flags of 0 set it without showing volume UI.
     */
    private void updateCustomCurrentVolume() {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int originMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mOriginMediaVolume = originMediaVolume;
        mUserCurrentVolume = originMediaVolume;
        if (originMediaVolume > maxVolume - 2) {
            mUserCurrentVolume = maxVolume - 2;
        }
        if (mUserCurrentVolume < 2) {
            mUserCurrentVolume = 2;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserCurrentVolume, 0);
    }
    
    private void resetMusicVolume() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginMediaVolume, 0);
    }
    
    private void onVolumeUp() {
        mVolumeControl.onVolumeUp();
    }
    
    private void onVolumeDown() {
        mVolumeControl.onVolumeDown();
    }
    
    @Override
    public void startDetect() {
        // Starts only once and only with audio focus; without focus nothing is saved, pinned or
        // registered.
        if (!mStarted && mVolumeControl.isWithAudioFocus()) {
            updateCustomCurrentVolume();
            // Watches the whole System settings tree with descendants; onChange reads the stream
            // volume itself instead of relying on which setting changed.
            mContext.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, mContentObserver);
            initAndStartMediaPlay();
            mStarted = true;
        }
    }
    
    @Override
    public void stopDetect() {
        if (mStarted) {
            resetMusicVolume();
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            stopAndReleaseMediaPlay();
            mStarted = false;
        }
    }
    
    private void initAndStartMediaPlay() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setLooping(true);
            // The descriptor is closed in finally once setDataSource has taken it, even if that
            // call throws.
            AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(BLANK_MUSIC_FILENAME);
            try {
                mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } finally {
                assetFileDescriptor.close();
            }
            mMediaPlayer.prepare();
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void stopAndReleaseMediaPlay() {
        try {
            // stop is called only while playing, and release follows either way; an
            // IllegalStateException from the player is printed and ignored.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // For example, with the pin at 7 a key press up makes the volume 8, which reports one
            // volume-up and resets it to 7. The reset triggers onChange again, but the volume then
            // equals the pin, so nothing more is reported.
            if (mVolumeControl.isWithAudioFocus()) {
                final int mediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mediaVolume > mUserCurrentVolume) {
                    onVolumeUp();
                } else if (mediaVolume < mUserCurrentVolume) {
                    onVolumeDown();
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserCurrentVolume, 0);
            } else {
                // Without focus nothing is reported; the current level becomes the one restored on
                // stop.
                mOriginMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }

    };
}
