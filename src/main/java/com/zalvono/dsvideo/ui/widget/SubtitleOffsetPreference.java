/*
 * A settings row that shows the current subtitle offset in seconds and mirrors presses of its
 * increase and decrease controls. Each bind looks up the row's views and fills the text from
 * SubtitleOffsetManager. Later updates arrive through setOffset and the press methods, which are
 * no-ops until the first bind has stored the views.
 */
package com.zalvono.dsvideo.ui.widget;

import android.content.Context;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.SubtitleOffsetManager;

import java.util.Locale;

public class SubtitleOffsetPreference extends Preference {

    public SubtitleOffsetPreference(Context context) {
        super(context);
    }

    public SubtitleOffsetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleOffsetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SubtitleOffsetPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaced on every bind, so these always point at the most recently bound row views.
     */
    private TextView mOffsetText;
    private View mIncreaseImage, mDecreaseImage;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mOffsetText = (TextView) holder.findViewById(R.id.delay_secs);
        mIncreaseImage = holder.findViewById(R.id.increase);
        mDecreaseImage = holder.findViewById(R.id.decrease);

        long offset = SubtitleOffsetManager.getOffset();
        // The stored offset is divided by 1000 into seconds, so an offset of 1500 shows as 1.50
        // and -250 shows as -0.25.
        float secs = offset / 1000f;
        setOffset(secs);
    }

    public void setOffset(float secs) {
        if (mOffsetText != null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is. Two
            // decimals means offsets finer than 10 ms are rounded in the display.
            String sec = String.format(Locale.US, "%.2f", secs);
            mOffsetText.setText(sec);
        }
    }

    /**
     * Only sets the pressed visual state and never changes the offset, so callers must update the
     * value and call setOffset themselves.
     */
    public void onIncreasePressDown() {
        if (mIncreaseImage != null) {
            mIncreaseImage.setPressed(true);
        }
    }

    public void onIncreasePressUp() {
        if (mIncreaseImage != null) {
            mIncreaseImage.setPressed(false);
        }
    }

    public void onDecreasePressDown() {
        if (mDecreaseImage != null) {
            mDecreaseImage.setPressed(true);
        }
    }

    public void onDecreasePressUp() {
        if (mDecreaseImage != null) {
            mDecreaseImage.setPressed(false);
        }
    }
}
