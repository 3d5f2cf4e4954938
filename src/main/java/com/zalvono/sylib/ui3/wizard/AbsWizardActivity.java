/*
 * Builds a swipeable first-run wizard from the subclass's page array. onCreate fetches the array
 * once and hands it to a pager adapter that inflates each page on demand. It also adds one oval
 * dot per page to the indicator, and a page-change listener keeps the dots in step with the pager.
 * Every dot is recoloured on each selection, so the number of dots must stay equal to the number
 * of pages. setCustomTheme runs before anything else in onCreate.
 */
package com.zalvono.sylib.ui3.wizard;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsvideo.R;

/**
 * First-run wizard: one page per {@link WizardResource} in the pager {@link #getPagerResId()},
 * with one dot per page in the indicator {@link #getIndicatorResId()} (a ViewGroup). The last page
 * has a start button that calls {@link #onStartClick(View)}; a page link calls
 * {@link #onLinkAction(View, String)} with its action.
 */
public abstract class AbsWizardActivity extends FragmentActivity {
    /**
     * Dot diameter and gap in dp; dpToPx turns them into pixels for the current screen.
     */
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;

    /**
     * Set in onCreate and read by selectDot; its children are the dots added there, in page order.
     */
    private ViewGroup mIndicator;

    /**
     * Called before the content is set: request window features and set the theme here.
     */
    public abstract void setCustomTheme();

    /**
     * Called once per creation; the same array backs both the pager pages and the indicator dots.
     */
    public abstract WizardResource[] getWizardResArray();

    public abstract void onStartClick(View v);

    public abstract void onLinkAction(View v, String action);

    public abstract int getIndicatorResId();

    public abstract int getPagerResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView because window features must be requested,
        // and the theme set, before the window content exists.
        setCustomTheme();
        super.onCreate(savedInstanceState);
        // This layout must hold views with the ids from getPagerResId and getIndicatorResId, or
        // the casts below fail.
        setContentView(R.layout.sylib_wizard);

        WizardResource[] pages = getWizardResArray();
        ViewPager pager = (ViewPager) findViewById(getPagerResId());
        mIndicator = (ViewGroup) findViewById(getIndicatorResId());
        pager.setAdapter(new WizardPagerAdapter(pages));

        int size = dpToPx(DOT_SIZE_DP);
        int margin = dpToPx(DOT_MARGIN_DP);
        // With an empty array no dot is added, and selectDot below then changes nothing.
        for (int i = 0; i < pages.length; i++) {
            View dot = new View(this);
            // Each dot gets its own GradientDrawable, so selectDot can recolour one dot without
            // touching the others.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            mIndicator.addView(dot, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        // The listener fires only on later changes, so the starting page (0 on first creation) is
        // marked here.
        selectDot(pager.getCurrentItem());
    }

    /**
     * Recolours every dot, not just the new and old ones, so the result does not depend on which
     * dot was selected before; setSelected also updates each view's selected state.
     */
    private void selectDot(int position) {
        int selected = ContextCompat.getColor(this, R.color.sylib_wizard_indicator_selected);
        int normal = ContextCompat.getColor(this, R.color.sylib_wizard_indicator_normal);
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            View dot = mIndicator.getChildAt(i);
            ((GradientDrawable) dot.getBackground()).setColor(i == position ? selected : normal);
            dot.setSelected(i == position);
        }
    }

    /**
     * Example: at density 2.625 the 8 dp dot is round(21.0) = 21 px and the 4 dp margin is
     * round(10.5) = 11 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * NONE hides the image view entirely; any other id is shown, with visibility set in both
     * branches.
     */
    private static void setImage(ImageView view, int resId) {
        if (resId == WizardResource.NONE) {
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(resId);
            view.setVisibility(View.VISIBLE);
        }
    }

    private class WizardPagerAdapter extends PagerAdapter {
        private final WizardResource[] mPages;

        WizardPagerAdapter(WizardResource[] pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so a plain identity check
            // matches page to key.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final WizardResource res = mPages[position];
            // Inflated without attaching, so the view is added to the container exactly once,
            // below.
            View page = getLayoutInflater().inflate(R.layout.sylib_wizard_page, container, false);
            setImage((ImageView) page.findViewById(R.id.sylib_wizard_image), res.getImageResId());
            setImage((ImageView) page.findViewById(R.id.sylib_wizard_icon), res.getIconResId());
            ((TextView) page.findViewById(R.id.sylib_wizard_title)).setText(res.getTitleResId());
            ((TextView) page.findViewById(R.id.sylib_wizard_desc)).setText(res.getDescResId());

            TextView link = (TextView) page.findViewById(R.id.sylib_wizard_link);
            // Without link text the link is hidden and gets no click listener.
            if (res.getLinkResId() == WizardResource.NONE) {
                link.setVisibility(View.GONE);
            } else {
                link.setText(res.getLinkResId());
                // ORs in the underline flag so the text's existing paint flags are kept.
                link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                link.setVisibility(View.VISIBLE);
                link.setOnClickListener(v -> onLinkAction(v, res.getAction()));
            }

            View start = page.findViewById(R.id.sylib_wizard_start);
            // Only the last position shows the start button; with three pages that is position 2.
            // The listener is set on every page, but a hidden button can't be clicked.
            start.setVisibility(position == mPages.length - 1 ? View.VISIBLE : View.GONE);
            start.setOnClickListener(v -> onStartClick(v));

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pager drops pages far from the current one; a page scrolled back to is inflated
            // again by instantiateItem.
            container.removeView((View) object);
        }
    }
}
