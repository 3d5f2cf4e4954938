/*
 * Sets the Leanback window background from an image URI, loaded at screen size, center-cropped and
 * darkened, with a default drawable as fallback. loadBackgroundDrawable stores the URI, cancels
 * pending work, then either loads at once or schedules a 300 ms timer whose task posts
 * updateBackground to the main thread. Repeated calls within the delay cancel the earlier timer,
 * so only the last URI is fetched. clearBackgroundTask cancels both the timer and any Glide load
 * in flight, and release does the same before releasing the BackgroundManager.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import androidx.leanback.app.BackgroundManager;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundHelper {
    /**
     * Delay in milliseconds before a deferred load runs; each new deferred request restarts it.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 300;

    private BackgroundManager mBackgroundManager;
    private Timer mBackgroundTimer;
    private String mBackgroundURI;
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Fragment mFragment;
    /**
     * Handle of the current Glide load, kept so clearBackgroundTask can cancel it before a newer
     * image arrives.
     */
    private Target<?> mTarget;

    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, so the work is posted to the main
            // looper where BackgroundManager and Glide targets are used.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateBackground();
                }
            });
        }

    }

    public BackgroundHelper(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        mFragment = fragment;
        mBackgroundManager = BackgroundManager.getInstance(activity);
        // The BackgroundManager instance is per activity, so it is attached to the window only if
        // no earlier attach happened.
        if (!mBackgroundManager.isAttached()) {
            mBackgroundManager.attach(activity.getWindow());
        }
        mDefaultBackground = activity.getDrawable(R.drawable.default_background);
        mMetrics = new DisplayMetrics();
        // Screen pixel size, used later as the exact target size of the Glide request.
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    public void release() {
        clearBackgroundTask();
        mBackgroundManager.release();
    }

    public void loadBackgroundDrawable(String uri, boolean immediate) {
        mBackgroundURI = uri;
        // Cancels any earlier timer or load before the new URI is used.
        clearBackgroundTask();
        if (immediate) {
            updateBackground();
        } else {
            startBackgroundTimer();
        }
    }

    public void setBackgroundToDefault() {
        clearBackgroundTask();
        mBackgroundManager.setDrawable(mDefaultBackground);
    }

    private void startBackgroundTimer() {
        // A new Timer each time, because a cancelled java.util.Timer cannot schedule further
        // tasks.
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    public void clearBackgroundTask() {
        if (mBackgroundTimer != null) {
            mBackgroundTimer.cancel();
            mBackgroundTimer = null;
        }
        if(mTarget != null){
            // Clearing the target cancels its request, so a slower earlier load cannot overwrite
            // the newer background.
            Glide.with(App.getContext()).clear(mTarget);
            mTarget = null;
        }
    }

    protected void updateBackground() {
        // Does nothing if the fragment is detached or no URI was ever set.
        if(mFragment.isAdded() && mBackgroundURI != null) {
            int width = mMetrics.widthPixels;
            int height = mMetrics.heightPixels;
            mTarget = Glide.with(App.getContext()).asBitmap().load(mBackgroundURI)
                    .apply(new RequestOptions().centerCrop())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .apply(new RequestOptions().error(mDefaultBackground))
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            Bitmap dim=getDimmedBitmap(bitmap);
                            mBackgroundManager.setBitmap(dim);
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            // The drawable here is the error drawable set above, i.e. the default
                            // background.
                            mBackgroundManager.setDrawable(drawable);
                        }
                    });
        }
    }

    private Bitmap getDimmedBitmap(Bitmap bitmap) {
        // Draws into a fresh ARGB_8888 bitmap of the same size rather than changing the loaded
        // one.
        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(copy);
        final Paint paint = new Paint(Color.BLACK);
        // Multiplies each RGB channel by 0x7F/0xFF and adds nothing, so a channel of 200 becomes
        // about 99, roughly halving brightness; alpha is not changed.
        paint.setColorFilter(new LightingColorFilter(0x7F7F7F, 0x000000));
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        return copy;
    }
}
