/*
 * A fixed-size progress ring that draws a filled disc, an outline, and a stroked arc whose sweep
 * is set from outside. Size and stroke width come from dimension resources once, in the
 * constructor. Each onDraw reuses one Paint, switching its style and colour between the three
 * shapes, so the drawing order sets the layering.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvono.dsvideo.R;

public class Circle extends View {

    /**
     * Canvas angles run clockwise from the three o'clock position, so 270 starts the arc at the
     * top of the ring.
     */
    private static final int START_ANGLE_POINT = 270;

    private final RectF rect;

    private final Paint paint;
    private final int circleRadius;
    private final int circleCenter;
    /**
     * Arc sweep in degrees, drawn clockwise from the start angle. It starts at 0, so no arc shows
     * until it is set.
     */
    private float angle;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        int strokeWidth = res.getDimensionPixelSize(R.dimen.circle_stroke_width);
        int circleWidth = res.getDimensionPixelSize(R.dimen.circle_width);

        circleCenter = circleWidth / 2;
        // With a circle width of 100 px and a stroke of 10 px, the centre is 50 and the radius is
        // 45, which keeps the full stroke inside the view.
        circleRadius = (circleWidth - strokeWidth) / 2;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        int right = strokeWidth / 2;
        // The arc bounds are inset by half the stroke, 5 px in the example above, giving 5 to 95.
        // This matches the 45 px radius, so the arc lies exactly over the outline.
        rect = new RectF(right, right, circleWidth - right, circleWidth - right);

        angle = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(circleCenter, circleCenter, circleRadius, paint);

        // The style must go back to STROKE after the fill, or the outline and arc would be drawn
        // as filled shapes.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x33ffffff);
        canvas.drawCircle(circleCenter, circleCenter, circleRadius, paint);

        paint.setColor(0xffcb4041);
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
