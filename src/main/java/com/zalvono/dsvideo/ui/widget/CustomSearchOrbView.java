/*
 * A search orb whose icon is dimmed when unfocused and shown at full alpha when focused. Setting
 * the icon or the colours resets the icon to the dimmed alpha. Focus changes then switch it
 * between the two alpha values.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.SearchOrbView;
import android.util.AttributeSet;

public class CustomSearchOrbView extends SearchOrbView {

    private static final int ICON_ALPHA_SELECTED = 255;
    /**
     * An alpha out of 255, so the unfocused icon shows at about 18% opacity.
     */
    private static final int ICON_ALPHA_UNSELECTED = 46;

    public CustomSearchOrbView(Context context) {
        super(context);
    }

    public CustomSearchOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchOrbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOrbIcon(Drawable icon) {
        super.setOrbIcon(icon);
        // The alpha is applied to the passed drawable after super stores it, so a null icon throws
        // here.
        icon.setAlpha(ICON_ALPHA_UNSELECTED);
    }

    @Override
    public void setOrbColors(Colors colors) {
        super.setOrbColors(colors);
        // Sets the dimmed alpha whatever the current focus is, so a focused orb shows dimmed until
        // its next focus change.
        getOrbIcon().setAlpha(ICON_ALPHA_UNSELECTED);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            getOrbIcon().setAlpha(ICON_ALPHA_SELECTED);
        } else {
            getOrbIcon().setAlpha(ICON_ALPHA_UNSELECTED);
        }
    }
}
