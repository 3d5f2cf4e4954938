/*
 * Makes an ImageView grow to a resource-defined zoom while it is pressed, by touch or by the D-pad
 * center key, and shrink back to normal size on release or cancel. All three constructors load the
 * zoom and duration once in init and make the view focusable so key events can reach it.
 */
package com.zalvono.dsvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalvono.dsvideo.R;

/**
 * A class for button animation.
 */
public class ZoomButton extends ImageView {

    private int mScaleDurationMs;
    private float mPressedZoom;

    public ZoomButton(Context context) {
        super(context);
        init(context);
    }

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * getFraction with base and pbase both 1 returns the fraction itself; for example, "110%"
     * resolves to 1.1.
     */
    private void init(Context context) {
        mPressedZoom = context.getResources().getFraction(
                R.fraction.button_pressed_zoom, 1, 1);
        mScaleDurationMs = context.getResources().getInteger(
                R.integer.button_scale_duration_ms);
        // let the zoom button take focus
        setFocusable(true);
    }

    /**
     * The key event is still passed to super, so normal click handling continues alongside the
     * animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            animateOnFocus(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            animateOnFocus(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up (or a cancel, which ends the gesture as well) are handled; move events
        // leave the current scale unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            animateOnFocus(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            animateOnFocus(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each call starts a new animation from the current scale, so releasing midway through the
     * grow shrinks back from wherever the scale has reached.
     */
    void animateOnFocus(boolean isFocus) {
        final float scale = isFocus ? mPressedZoom : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(
                mScaleDurationMs).start();
    }

}
