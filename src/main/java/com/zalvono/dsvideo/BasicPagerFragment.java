package com.zalvono.dsvideo;

import com.viewpagerindicator.PageIndicator;
import com.zalvono.dsvideo.widget.LockableViewPager;

/**
 * Base of fragments that show pages in a LockableViewPager with a page indicator. Subclasses hand
 * both views over from onCreateView; paging can then be locked while a page shows a nested list.
 */
public class BasicPagerFragment extends BasicFragment {

    private LockableViewPager mViewPager;
    private PageIndicator mPageIndicator;

    public void setViewPager(LockableViewPager viewPager) {
        mViewPager = viewPager;
    }

    public LockableViewPager getViewPager() {
        return mViewPager;
    }

    public void setPagerIndicator(PageIndicator pageIndicator) {
        mPageIndicator = pageIndicator;
    }

    public PageIndicator getPageIndicator() {
        return mPageIndicator;
    }

    /**
     * Lets the user swipe between pages again.
     */
    public void enableViewPager() {
        if (mViewPager != null) {
            mViewPager.setLocked(false);
        }
    }

    /**
     * Keeps the user on the current page until enableViewPager.
     */
    public void disableViewPager() {
        if (mViewPager != null) {
            mViewPager.setLocked(true);
        }
    }
}
