/*
 * Tracks whether any of the app's activities is in the foreground by counting lifecycle callbacks,
 * and notifies registered listeners when that changes. The helper is registered in onCreate and
 * counts resumes and pauses; the app counts as foreground while resumes outnumber pauses. A move
 * to the foreground is reported at once. A move to the background is reported only if, 2000 ms
 * after a pause, no resume has restored the balance, so moving between the app's own activities
 * sends no background event.
 */
package com.zalvono.sylib.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FgBgApplication extends Application {
    private static final String TAG = FgBgApplication.class.getSimpleName();

    /**
     * Listeners are called in the order they were registered. Duplicates are kept, so a listener
     * added twice is called twice, and unregister removes one occurrence.
     */
    private List<ForegroundBackgroundListener> mForegroundBackgroundListeners = new ArrayList<ForegroundBackgroundListener>();
    private ForegroundBackgroundHelper mForegroundBackgroundHelper = new ForegroundBackgroundHelper();

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here lets the counters see every activity from the first one, which the
        // resumed/paused balance depends on.
        registerActivityLifecycleCallbacks(mForegroundBackgroundHelper);
    }

    /**
     * Returns the live counter comparison rather than the delayed mIsForeground flag, so it turns
     * false right after a pause even if no background event follows.
     */
    public boolean isForeground() {
        return mForegroundBackgroundHelper.isForeground();
    }

    public synchronized void registerForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mForegroundBackgroundListeners.add(listener);
    }

    public synchronized void unregisterForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mForegroundBackgroundListeners.remove(listener);
    }

    public interface ForegroundBackgroundListener {
        void onForeground();
        void onBackground();
    }

    private class ForegroundBackgroundHelper implements ActivityLifecycleCallbacks {
        private final static int DELAYED_DURATION_TO_DETERMINE_BACKGROUND = 2000;

        private int mStarted;
        private int mResumed;
        private int mPaused;
        private int mStopped;

        /**
         * mIsForeground is the state last reported to listeners. mIsPossibleBackground marks a
         * pause that left nothing resumed; it is cleared when foreground is reported or when the
         * delayed check runs.
         */
        private boolean mIsForeground = false;
        private boolean mIsPossibleBackground = false;

        /**
         * Built with the looper of the thread that creates the application, so the delayed checks
         * run on that thread's queue.
         */
        private Handler mHandler = new Handler();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStarted++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mResumed++;
            checkForegroundBackground();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mPaused++;
            checkForegroundBackground();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStopped++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Example: A resumes (1 vs 0), so foreground is reported. A opens B and A pauses (1 vs 1),
         * so a check is scheduled. B resumes (2 vs 1); mIsForeground is already true, so nothing
         * is sent, and the later check finds foreground and only clears the flag.
         */
        private void checkForegroundBackground() {
            boolean isCurrentInForeground = isForeground();
            if (!mIsForeground && isCurrentInForeground) {
                Log.d(TAG, "background -> foreground");
                mIsForeground = true;
                mIsPossibleBackground = false;
                notifyOnForeground();
            } else if (mIsForeground && !isCurrentInForeground) {
                mIsPossibleBackground = true;
                delayToDetermineBackground();
            }
        }

        private boolean isForeground() {
            return mResumed > mPaused;
        }

        private void notifyOnForeground() {
            for (ForegroundBackgroundListener listener : mForegroundBackgroundListeners) {
                listener.onForeground();
            }
        }

        private void notifyOnBackground() {
            for (ForegroundBackgroundListener listener : mForegroundBackgroundListeners) {
                listener.onBackground();
            }
        }

        /**
         * After 2000 ms, background is reported only if the flag is still set and no activity is
         * resumed. The flag is cleared either way, so checks left from earlier pauses do nothing
         * unless a new pause sets it again.
         */
        private void delayToDetermineBackground() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isCurrentInForeground = isForeground();
                    if (mIsPossibleBackground && !isCurrentInForeground) {
                        Log.d(TAG, "foreground -> background");
                        mIsForeground = false;
                        notifyOnBackground();
                    }
                    mIsPossibleBackground = false;
                }
            }, DELAYED_DURATION_TO_DETERMINE_BACKGROUND);

        }
    }
}
