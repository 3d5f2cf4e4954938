/*
 * Drives a next-video overlay that loads a poster and title, animates the progress ring for ten
 * seconds, and then fires an autoplay callback. show starts the ring animation and a delayed
 * callback of equal length. hide, onNextPressed and a repeat call to show each cancel both through
 * clearAnimationAndCallbacks, so autoplay fires only if none of these happen within the countdown.
 */
package com.zalvono.dsvideo.ui.widget;

import androidx.fragment.app.Fragment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvono.dsvideo.CircleAngleAnimation;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.VideoItem;

public class NextVideoView {

    public interface AutoPlayListener {
        public void onAutoPlay();
    }

    /**
     * In milliseconds. It is used both as the ring animation length and as the autoplay delay,
     * which keeps the two in step.
     */
    private static final int ANIMATION_TIME = 10000;

    private TextView mTitleView;
    private ImageView mPoster;
    private Circle mCircle;
    private View mNextVideoView;
    private ImageView mPlay;
    private AutoPlayListener mAutoPlayListener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread with a Looper, normally the main thread.
     */
    private Handler mHandler = new Handler();
    private Fragment mFragment;

    public NextVideoView(View root, Fragment fragment) {
        mFragment = fragment;
        mNextVideoView = root;
        mTitleView = (TextView) root.findViewById(R.id.next_video_title);
        mPoster = (ImageView) root.findViewById(R.id.next_video_poster);
        mCircle= (Circle) root.findViewById(R.id.circle);
        mPlay = (ImageView) root.findViewById(R.id.play);
    }

    public void setAutoPlayListener(AutoPlayListener autoPlayListener) {
        mAutoPlayListener = autoPlayListener;
    }

    public void show(VideoItem video) {
        mNextVideoView.setVisibility(View.VISIBLE);
        // Cancels any countdown left from an earlier show, so only the newest video's autoplay can
        // fire.
        clearAnimationAndCallbacks();

        // Clears the old poster first so it does not stay visible while Glide loads the new one.
        mPoster.setImageDrawable(null);
        Glide.with(mFragment).load(video.getPosterUrl()).into(mPoster);
        CircleAngleAnimation animation = new CircleAngleAnimation(mCircle, 360);
        animation.setDuration(ANIMATION_TIME);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAutoPlayListener != null) {
                    mAutoPlayListener.onAutoPlay();
                }
            }
        }, ANIMATION_TIME);
        mTitleView.setText(video.getDisplayTitle());
        mCircle.startAnimation(animation);
    }

    public void hide() {
        // Does nothing when the overlay is already hidden, so a hidden view keeps any callbacks
        // that hide would otherwise cancel.
        if (isShow()) {
            mNextVideoView.setVisibility(View.GONE);
            clearAnimationAndCallbacks();
        }
    }

    public boolean isShow() {
        return mNextVideoView.getVisibility() == View.VISIBLE;
    }

    public void onNextPressed() {
        clearAnimationAndCallbacks();
        // A 100 ms shrink to 90% gives press feedback. This ScaleAnimation constructor pivots on
        // the view's top-left corner.
        Animation anim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f);
        anim.setDuration(100);
        mPlay.startAnimation(anim);
    }


    private void clearAnimationAndCallbacks() {
        mPlay.clearAnimation();
        mCircle.clearAnimation();
        // Passing null removes every pending runnable and message on this handler, including the
        // autoplay runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

}
