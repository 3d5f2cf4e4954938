/*
 * Shows a Leanback-style title bar that inflates its own layout into itself, finds a badge image,
 * a title text and three orb buttons, and then repositions them in code. The title is pinned to
 * the vertical centre at the end edge with the badge just left of it, while the filter and refresh
 * orbs are chained to the right of the search orb in that order. The setters hide the title or
 * badge with GONE when given empty text or a null drawable. Orb colours and listeners are
 * forwarded to the inner orbs.
 */
package com.zalvono.dsvideo.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.SearchOrbView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;

/**
 * Title view with a badge, title text and search, filter and refresh orbs.
 */
public class CustomTitleView extends RelativeLayout {
    private ImageView mBadgeView;
    private TextView mTextView;
    private SearchOrbView mSearchOrbView;
    private SearchOrbView mFilterOrbView;
    private SearchOrbView mRefreshOrbView;

    public CustomTitleView(Context context) {
        this(context, null);
    }

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    /**
     * Both shorter constructors end here, using browseTitleViewStyle as the default style
     * attribute when none is given.
     */
    public CustomTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children to this layout and returns this
        // view, so the lookups below search those children.
        View root = inflater.inflate(R.layout.custom_title_view, this);

        mBadgeView = (ImageView) root.findViewById(R.id.title_badge);
        mTextView = (TextView) root.findViewById(R.id.title_text);
        mSearchOrbView = (SearchOrbView) root.findViewById(R.id.title_orb);
        mFilterOrbView = (SearchOrbView) root.findViewById(R.id.filter_orb);
        mRefreshOrbView = (SearchOrbView) root.findViewById(R.id.refresh_orb);

        // Only the filter and refresh orbs get icons here; the search orb keeps whatever icon its
        // own setup gives it.
        mFilterOrbView.setOrbIcon(context.getDrawable(R.drawable.icon_btn_filter));
        mRefreshOrbView.setOrbIcon(context.getDrawable(R.drawable.icon_btn_refresh));

        // The cast holds because the children were inflated into a RelativeLayout; the rules below
        // are added on top of any set in the layout file.
        RelativeLayout.LayoutParams textLayoutParams =
            (RelativeLayout.LayoutParams)mTextView.getLayoutParams();
        // Margins are given in dp and converted to pixels by Utils, so the 25dp gap keeps its size
        // across screen densities.
        textLayoutParams.setMarginEnd(Utils.convertDpToPixel(context, 25));
        textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        RelativeLayout.LayoutParams badgeLayoutPatams =
            (RelativeLayout.LayoutParams)mBadgeView.getLayoutParams();
        badgeLayoutPatams.setMarginEnd(Utils.convertDpToPixel(context, 12));
        badgeLayoutPatams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Anchoring the badge to the title keeps it 12dp before the text wherever the text ends up
        // along the end edge.
        badgeLayoutPatams.addRule(RelativeLayout.LEFT_OF, R.id.title_text);

        RelativeLayout.LayoutParams filterLayoutPatams =
            (RelativeLayout.LayoutParams)mFilterOrbView.getLayoutParams();
        filterLayoutPatams.setMarginStart(Utils.convertDpToPixel(context, 18));
        // Filter sits right of search and refresh right of filter, each 18dp apart, giving the
        // order search, filter, refresh.
        filterLayoutPatams.addRule(RelativeLayout.RIGHT_OF, R.id.title_orb);

        RelativeLayout.LayoutParams refreshLayoutPatams =
            (RelativeLayout.LayoutParams)mRefreshOrbView.getLayoutParams();
        refreshLayoutPatams.setMarginStart(Utils.convertDpToPixel(context, 18));
        refreshLayoutPatams.addRule(RelativeLayout.RIGHT_OF, R.id.filter_orb);

        // Turning off clipping lets the children, such as the orbs, draw outside this view's
        // bounds and padding.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Sets the title text.
     */
    public void setTitle(String titleText) {
        mTextView.setText(titleText);
        // Null and "" both count as empty here, so either one removes the text from the layout.
        if (TextUtils.isEmpty(titleText)) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the title text.
     */
    public CharSequence getTitle() {
        // The text is returned even while the view is hidden, so an empty title reads back as
        // empty text.
        return mTextView.getText();
    }

    /**
     * Returns the title {@link TextView}.
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * Sets the badge drawable.
     */
    public void setBadgeDrawable(Drawable drawable) {
        mBadgeView.setImageDrawable(drawable);
        // A null drawable clears the image and hides the badge, so it takes no space.
        if (drawable != null) {
            mBadgeView.setVisibility(View.VISIBLE);
        } else {
            mBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the badge drawable.
     */
    public Drawable getBadgeDrawable() {
        return mBadgeView.getDrawable();
    }

    /**
     * Sets the listener for when the search affordance is clicked.
     */
    public void setOnSearchClickedListener(View.OnClickListener listener) {
        mSearchOrbView.setOnOrbClickedListener(listener);
    }

    /**
     * Sets the listener for when the filter orb is clicked.
     */
    public void setOnFilterClickedListener(View.OnClickListener listener) {
        mFilterOrbView.setOnOrbClickedListener(listener);
    }

    /**
     * Sets the listener for when the refresh orb is clicked.
     */
    public void setOnRefreshClickedListener(View.OnClickListener listener) {
        mRefreshOrbView.setOnOrbClickedListener(listener);
    }


    /**
     * Returns the {@link SearchOrbView}.
     */
    public SearchOrbView getSearchAffordanceView() {
        return mSearchOrbView;
    }

    /**
     * Set the colors used for the search, filter and refresh orbs.
     */
    public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
        // The same Colors object goes to all three orbs so they match.
        mSearchOrbView.setOrbColors(colors);
        mFilterOrbView.setOrbColors(colors);
        mRefreshOrbView.setOrbColors(colors);
    }

    /**
     * Returns the {@link SearchOrbView.Colors} used for the search affordance.
     */
    public SearchOrbView.Colors getSearchAffordanceColors() {
        // Only the search orb's colours are read, so this matches the other orbs only while they
        // were set together through the method above.
        return mSearchOrbView.getOrbColors();
    }

    /**
     * Enables the orb color animation on each orb that has focus.
     */
    public void enableAnimation(boolean enable) {
        // Focus is checked at call time, so only an orb focused at that moment animates; passing
        // false turns the animation off on all three.
        mSearchOrbView.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus());
        mFilterOrbView.enableOrbColorAnimation(enable && mFilterOrbView.hasFocus());
        mRefreshOrbView.enableOrbColorAnimation(enable && mRefreshOrbView.hasFocus());
    }

}
