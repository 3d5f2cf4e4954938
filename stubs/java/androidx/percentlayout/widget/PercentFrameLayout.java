// Stand-in for androidx.percentlayout.widget.PercentFrameLayout (androidx percentlayout, not served
// here): a FrameLayout whose children may size themselves as a fraction of it. In layouts:
// app:layout_widthPercent / app:layout_heightPercent (e.g. "50%"), declared in
// res/values/percentlayout.xml. In code: LayoutParams.getPercentLayoutInfo().widthPercent /
// heightPercent (1.0 = the whole inner size; negative = not set, the child's own size counts).
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvono.dsvideo.R;

public class PercentFrameLayout extends FrameLayout {

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof FrameLayout.LayoutParams) {
            return new LayoutParams((FrameLayout.LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * The percent sizes are written into the children's width/height for this measure pass only,
     * then the sizes the children asked for are put back.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean widthKnown = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        final boolean heightKnown = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams();
            if (p instanceof LayoutParams) {
                ((LayoutParams) p).mPercentLayoutInfo.apply(p,
                        widthKnown ? width : -1, heightKnown ? height : -1);
            }
        }
        // The sizes are put back right after measuring, while the library keeps the percent sizes
        // through layout and restores them only after onLayout. The library also measures a second
        // time when a child's content does not fit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < count; i++) {
            ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams();
            if (p instanceof LayoutParams) {
                ((LayoutParams) p).mPercentLayoutInfo.restore(p);
            }
        }
    }

    /** The fractions of the parent's inner size a child takes; negative means not set. */
    public static class PercentLayoutInfo {
        /**
         * Only width and height are kept here; the library's info also has margin percents and an
         * aspect ratio, which this stub neither reads nor applies.
         */
        public float widthPercent = -1f;
        public float heightPercent = -1f;

        private int mPreservedWidth;
        private int mPreservedHeight;

        void apply(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
            mPreservedWidth = params.width;
            mPreservedHeight = params.height;
            if (widthPercent >= 0 && parentWidth >= 0) {
                params.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0 && parentHeight >= 0) {
                params.height = Math.round(parentHeight * heightPercent);
            }
        }

        void restore(ViewGroup.LayoutParams params) {
            params.width = mPreservedWidth;
            params.height = mPreservedHeight;
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        private final PercentLayoutInfo mPercentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
            mPercentLayoutInfo.widthPercent = a.getFraction(
                    R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
            mPercentLayoutInfo.heightPercent = a.getFraction(
                    R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return mPercentLayoutInfo;
        }
    }
}
