/*
 * A focusable vertical card that inflates a title and a name label and swaps their colours when
 * the view's selected state changes. Construction inflates the layout and loads both the normal
 * and selected drawables and colours once. Later selection changes only reapply those cached
 * values. Callers fill the text through setTitle and setName.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.R;

public class CastView extends LinearLayout {

    private TextView mTitleView, mNameView;

    /**
     * Normal and selected looks are kept from construction, so each state change only swaps
     * references and does no resource lookups.
     */
    Drawable mTitleBGDrawableNormal, mTitleBGDrawableSelected;
    int mTextColorNormal, mTextColorSelected;

    public CastView(Context context) {
        this(context, null);
    }

    public CastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor forwards here with null attributes and zero styles. The
     * four-argument LinearLayout constructor it calls needs API 21 or later.
     */
    public CastView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        buildCastCardView();
    }

    private void buildCastCardView() {
        setOrientation(LinearLayout.VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the inflated title and name direct children, so the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.cast_view, this);

        mTitleView = (TextView) findViewById(R.id.title);
        mNameView = (TextView) findViewById(R.id.name);

        mTitleBGDrawableNormal = getResources().getDrawable(R.drawable.cast_bg_normal);
        mTitleBGDrawableSelected = getResources().getDrawable(R.drawable.cast_bg_selected);

        mTextColorNormal = getResources().getColor(R.color.cast_text_normal);
        mTextColorSelected = getResources().getColor(R.color.white);

        // Starts in the unselected look so the card matches isSelected() before any selection
        // change.
        mTitleView.setBackground(mTitleBGDrawableNormal);
        mTitleView.setTextColor(mTextColorNormal);
        mNameView.setTextColor(mTextColorNormal);
    }

    @Override
    public void setSelected(boolean selected) {
        // Skips the work when the state is unchanged, so repeated calls with the same value do not
        // reset backgrounds.
        if (selected != isSelected()) {
            super.setSelected(selected);
            // Reads isSelected() after super has stored the new value, so the applied look always
            // matches the view's recorded state.
            applySelectedState(isSelected());
        }
    }

    private void applySelectedState(boolean focused) {
        if (focused) {
            mTitleView.setBackground(mTitleBGDrawableSelected);
            mTitleView.setTextColor(mTextColorSelected);
            mNameView.setTextColor(mTextColorSelected);
        } else {
            mTitleView.setBackground(mTitleBGDrawableNormal);
            mTitleView.setTextColor(mTextColorNormal);
            mNameView.setTextColor(mTextColorNormal);
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setName(String name) {
        mNameView.setText(name);
    }

}
