/*
 * A focusable button that grows to a resource-defined zoom while the D-pad center key is held and
 * shrinks back to normal size on release. Every constructor calls init, which reads the zoom and
 * duration once; the key handlers start the animation and then hand the event on to the standard
 * button handling.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;

import com.zalvono.dsvideo.R;

public class CustomButton extends Button {

    private float mPressedZoom;
    private int mScaleDurationMs;

    public CustomButton(final Context context) {
        super(context);
        init(context);
    }

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // With base and pbase both 1, the raw fraction is returned, so a resource of 110% yields a
        // scale of 1.1.
        mPressedZoom = context.getResources().getFraction(R.fraction.button_pressed_zoom, 1, 1);
        mScaleDurationMs = context.getResources().getInteger(R.integer.button_scale_duration_ms);
        // Focusable in touch mode keeps the button able to hold focus and receive D-pad events
        // after touch input.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            animateOnFocus(true);
        }
        // Passing every key to super keeps normal click handling; this override only adds the
        // visual zoom.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            animateOnFocus(false);
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * True animates to mPressedZoom, false back to 1; both axes scale together so the aspect ratio
     * is kept.
     */
    void animateOnFocus(boolean hasFocus) {
        float scale = 1f;
        if (hasFocus) {
            scale = mPressedZoom;
        }
        animate().scaleX(scale).scaleY(scale).setDuration(mScaleDurationMs).start();
    }
}
