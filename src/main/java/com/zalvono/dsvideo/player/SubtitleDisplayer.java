/*
 * Shows subtitle text in step with playback. A Timer task polls the player's position every PERIOD
 * milliseconds, collects the subtitle lines that cover it and posts the text to the listener on
 * the main thread. Callers call init and then start. Stop cancels the timer, drops pending posts
 * and forgets both the player and the subtitle.
 */
package com.zalvono.dsvideo.player;

import android.os.Handler;
import android.os.Looper;

import com.zalvono.dsvideo.SubtitleOffsetManager;

import java.util.Timer;
import java.util.TimerTask;

public class SubtitleDisplayer {
    private static final long PERIOD = 100;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private SubtitleUpdateListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private VideoPlayer mPlayer;
    private Subtitle mSubtitle;

    private static SubtitleDisplayer sInstance;

    /**
     * Lazily creates the one shared instance, taking the lock only while it is still null.
     */
    public static SubtitleDisplayer getsInstance() {
        if (sInstance == null) {
            synchronized (SubtitleDisplayer.class) {
                if (sInstance == null) {
                    sInstance = new SubtitleDisplayer();
                }
            }
        }
        return sInstance;
    }

    public void init(VideoPlayer player, Subtitle subtitle) {
        mPlayer = player;
        mSubtitle = subtitle;
    }

    public void setListener(SubtitleUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Cancels any running timer first, so at most one task polls. Replacing mTimerTask also makes
     * the check in the posted runnable ignore updates from the old task.
     */
    public void startDisplaySub() {
        if (mTimer != null){
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new UpdateSubtitleTask();
        mTimer.schedule(mTimerTask, 0, PERIOD);
    }

    public void stopDisplaySub() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        // Drops updates already posted to the main thread, so none arrive after stopping.
        mHandler.removeCallbacksAndMessages(null);

        mPlayer = null;
        mSubtitle = null;
    }

    private class UpdateSubtitleTask extends TimerTask {
        @Override
        public void run() {
            // Reads the fields into locals once, since stopDisplaySub can null them while this
            // runs on the timer thread.
            final VideoPlayer player = mPlayer;
            final Subtitle subtitle = mSubtitle;
            if (player != null && subtitle != null) {
                // Example: position 10000 with offset 500 looks up lines covering 9500.
                final long position = player.getCurrentPosition() - SubtitleOffsetManager.getOffset();
                final StringBuilder textBuilder = new StringBuilder();
                for (Subtitle.Line line : subtitle.getSubs()) {
                    // Both bounds are inclusive. Overlapping lines are concatenated in list order.
                    if (position >= line.getFrom() && position <= line.getTo()) {
                        textBuilder.append(line.getText());
                    }
                }

                int index;
                // Removes the last newline wherever it sits, unless it is at index 0; "A\nB\n"
                // becomes "A\nB".
                if ((index = textBuilder.lastIndexOf("\n")) > 0) {
                    textBuilder.deleteCharAt(index);
                }

                if (mListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips delivery if this task was replaced or stopped after the post.
                            if (mTimerTask == UpdateSubtitleTask.this && mListener != null) {
                                mListener.onSubtitleUpdate(textBuilder.toString());
                            }
                        }
                    });
                }
            }

        }
    }

    public interface SubtitleUpdateListener {
        void onSubtitleUpdate(String text);
    }

}
