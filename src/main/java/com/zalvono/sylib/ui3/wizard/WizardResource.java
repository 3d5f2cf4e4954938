package com.zalvono.sylib.ui3.wizard;

/**
 * One wizard page: image, icon, title and description resources, and an optional link text with
 * the action handed to {@link AbsWizardActivity#onLinkAction}. An id of -1 means "none".
 */
public class WizardResource {
    public static final int NONE = -1;

    private final int mImageResId;
    private final int mIconResId;
    private final int mTitleResId;
    private final int mDescResId;
    private int mLinkResId = NONE;
    private String mAction;

    public WizardResource(int imageResId, int iconResId, int titleResId, int descResId) {
        mImageResId = imageResId;
        mIconResId = iconResId;
        mTitleResId = titleResId;
        mDescResId = descResId;
    }

    /**
     * Adds a link with the given text; clicking it reports the action. Returns this page.
     */
    public WizardResource setAction(int linkResId, String action) {
        mLinkResId = linkResId;
        mAction = action;
        return this;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getDescResId() {
        return mDescResId;
    }

    public int getLinkResId() {
        return mLinkResId;
    }

    public String getAction() {
        return mAction;
    }
}
