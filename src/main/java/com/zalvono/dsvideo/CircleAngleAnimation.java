package com.zalvono.dsvideo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalvono.dsvideo.ui.widget.Circle;

/**
 * Sweeps a Circle's arc from nothing to the given angle over the animation's duration (the next
 * video's countdown ring).
 */
public class CircleAngleAnimation extends Animation {

    private final Circle mCircle;
    private final float mNewAngle;

    public CircleAngleAnimation(Circle circle, int newAngle) {
        mCircle = circle;
        mNewAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Circle.setAngle does not redraw, so the arc is drawn again here.
        mCircle.setAngle(mNewAngle * interpolatedTime);
        mCircle.invalidate();
    }
}
