package com.zalvono.dsvideo.leanback.app;

import androidx.leanback.app.PlaybackSupportFragment;

/**
 * The player's controls overlay (PlaybackOverlayFragment): a PlaybackSupportFragment that a
 * subclass may keep hidden when the screen comes back (showControlsWhenOnResume) and that tells
 * whether its controls are hidden.
 */
public class CustomPlaybackOverlayFragment extends PlaybackSupportFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (!showControlsWhenOnResume()) {
            hideControlsOverlay(false);
        }
    }

    /** Whether the controls show when the screen resumes; true unless a subclass says not. */
    protected boolean showControlsWhenOnResume() {
        return true;
    }

    public boolean areControlsHidden() {
        return !isControlsOverlayVisible();
    }
}
